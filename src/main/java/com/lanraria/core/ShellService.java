/*
 * Runs a shell command line that arrives in a start intent and reports its progress and result as
 * broadcasts tagged with the caller's request id. onStartCommand reads the request extras and
 * passes them to executeCommand. executeCommand starts a dedicated thread that spawns sh, or su -c
 * sh, writes the command and then exit to its stdin, and collects stdout and stderr on the
 * injected executor. That thread then waits for the exit code and broadcasts the outcome. The
 * thread shares a per-request process list with a main-thread Handler callback, which destroys any
 * process still running when the timeout ends.
 */
package com.lanraria.core;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.lang.ManualResetEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

import roboguice.service.RoboService;

public class ShellService extends RoboService {

    /**
     * These are the request action and its extras: the request id is echoed in every reply, and
     * the timeout is in milliseconds because it goes straight to Handler.postDelayed.
     */
    public static String actionExecuteCommand = "com.lanraria.android.ShellService.ACTION_EXECUTE_COMMAND";
    public static String extraCommandLine = "com.lanraria.android.ShellService.EXTRA_COMMAND_LINE";
    public static String extraRequestId = "com.lanraria.android.ShellService.EXTRA_REQUEST_ID";
    public static String extraNeedsRoot = "com.lanraria.android.ShellService.EXTRA_NEEDS_ROOT";
    public static String extraTimeout = "com.lanraria.android.ShellService.EXTRA_TIMEOUT";
    /**
     * These actions are broadcast back; actionShellException is never sent as an action here and
     * is only used as the extra key holding an exception message or the timeout text.
     */
    public static String actionShellStarted = "com.lanraRia.android.shellService.SHELL_STARTED";
    public static String actionShellStartFailed = "com.lanraRia.android.shellService.SHELL_START_FAILED";
    public static String actionShellException = "com.lanraRia.android.shellService.SHELL_EXCEPTION";
    public static String actionShellCommandCompleted = "com.lanraRia.android.shellService.SHELL_COMMAND_COMPELETED";

    public static String extraExitCode = "com.lanraRia.android.shellService.SHELL_COMMAND_EXIT_CODE";
    public static String extraCommandStdout = "com.lanraRia.android.shellService.COMMAND_STDOUT";
    public static String extraCommandStderr = "com.lanraRia.android.shellService.COMMAND_STDERR";

    private static final Logger logger = Logger.getLogger("shell");

    /**
     * This executor runs the two output readers of each command, so it must run both at once; if
     * stdout is read alone, a shell that fills its stderr pipe could stall.
     */
    @Inject
    ExecutorService executorService;

    /**
     * Its package name limits the normal and exception completion broadcasts to this app; the
     * started, start-failed and timeout broadcasts set no package.
     */
    @Inject
    PackageManagerProvider packageManagerProvider;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns at once and does all work off the calling thread; processes holds the started shell
     * so the timeout callback can find it.
     */
    private void executeCommand(boolean isSu, long timeout, final String commandline, final String requestId) {
        final List<Process> processes = new ArrayList<Process>();

        Thread thread = new Thread(new Runnable() {
            // Both streams are read at the same time so neither pipe fills and blocks the shell;
            // this returns only after both readers reached end of stream.
            private void drainProcessOutput(Process p, StringBuilder stdoutStringBuilder, StringBuilder stderrStringBuilder) throws InterruptedException {
                InputStreamReader stdoutStream = new InputStreamReader(p.getInputStream());
                InputStreamReader stderrStream= new InputStreamReader(p.getErrorStream());

                ManualResetEvent stdoutEvent = startStreamReader(stdoutStream, stdoutStringBuilder);
                ManualResetEvent stderrEvent = startStreamReader(stderrStream, stderrStringBuilder);

                stdoutEvent.await();
                stderrEvent.await();
            }

            // Reads in 1024-char chunks into the builder and hands back an event set when reading
            // stops, whether by end of stream or by a logged IOException.
            private ManualResetEvent startStreamReader(final InputStreamReader streamReader, final StringBuilder resultStringBuilder) {
                final ManualResetEvent streamReaderResetEvent = new ManualResetEvent(false);

                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            char[] buf = new char[1024];
                            int c;
                            // read returns -1 at end of stream, ending the loop; any other count
                            // is appended as read.
                            while ((c = streamReader.read(buf)) >= 0) {
                                resultStringBuilder.append(buf, 0, c);
                            }
                        } catch (IOException e) {
                            logger.error("exception when reading output from process: ", e);
                        } finally {
                            try {
                                if (streamReader != null)
                                    streamReader.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                        // Set after the stream is closed, so a waiting drainProcessOutput resumes
                        // only when this reader is done with the builder.
                        streamReaderResetEvent.set();
                    }
                });

                return streamReaderResetEvent;
            }

            private void broadcastCommandResult(StringBuilder stdoutStringBuilder, StringBuilder stderrStringBuilder, int exitCode) {
                Intent result = new Intent();
                result.setPackage(packageManagerProvider.getPackageName());
                result.setAction(actionShellCommandCompleted);
                result.putExtra(extraRequestId, requestId);
                result.putExtra(extraExitCode, exitCode);
                result.putExtra(extraCommandStdout, stdoutStringBuilder.toString());
                result.putExtra(extraCommandStderr, stderrStringBuilder.toString());

                sendBroadcast(result);
            }

            // Blocks until the shell ends, which the trailing exit written to stdin brings about
            // once the command has finished.
            private int waitForExit(Process process) throws InterruptedException {
                return process.waitFor();
            }

            @Override
            public void run() {
                // A null process means startProcess already broadcast the start failure, so
                // nothing remains to do.
                Process process = startProcess();

                if (process == null) {
                    return;
                }

                StringBuilder stdoutStringBuilder = new StringBuilder();
                StringBuilder stderrStringBuilder = new StringBuilder();
                // The order matters: write input, drain output, then wait, so the exit code is
                // read only after all output has been collected.
                try {
                    writeCommandToShell(process);
                    drainProcessOutput(process, stdoutStringBuilder, stderrStringBuilder);
                    int exitCode = waitForExit(process);
                    Log.i("shell", "shell command completed, exit code: " + exitCode +
                            ", stdout: " + stdoutStringBuilder.toString() +
                            ", stderr: " + stderrStringBuilder.toString());
                    broadcastCommandResult(stdoutStringBuilder, stderrStringBuilder, exitCode);
                } catch (Exception e) {
                    Intent result = new Intent();
                    result.setPackage(packageManagerProvider.getPackageName());
                    result.setAction(actionShellCommandCompleted);
                    result.putExtra(extraRequestId, requestId);
                    result.putExtra(actionShellException, e.getMessage());
                    result.putExtra(extraCommandStdout, stdoutStringBuilder.toString());
                    result.putExtra(extraCommandStderr, stderrStringBuilder.toString());
                    // exitValue throws while the process is still running; in that case the
                    // process is destroyed and the broadcast carries no exit code.
                    try {
                        result.putExtra(extraExitCode, process.exitValue());
                    } catch (IllegalThreadStateException ex) {
                        process.destroy();
                    }
                    sendBroadcast(result);
                } finally {
                    // Removing the process lets a later timeout callback find nothing to kill for
                    // a command that already finished.
                    processes.remove(process);
                }
            }

            private Process startProcess() {
                try {
                    // The command itself is fed through stdin rather than argv, so "su -c sh" only
                    // opens a root shell.
                    String[] cmd = isSu ? new String[] { "su", "-c", "sh" } : new String[]{ "sh" };
                    Process p = new ProcessBuilder()
                            .command(cmd)
                            .start();

                    // The process is registered before the started broadcast so the timeout
                    // callback can always reach it.
                    processes.add(p);

                    Intent resultIntent = new Intent();
                    resultIntent.setAction(actionShellStarted);
                    resultIntent.putExtra(extraRequestId, requestId);
                    sendBroadcast(resultIntent);

                    return p;
                } catch (IOException e) {
                    logger.error("Failed to create process. Send BROADCAST_SHELL_START_FAILED");
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(actionShellStartFailed);
                    resultIntent.putExtra(extraRequestId, requestId);
                    resultIntent.putExtra(actionShellException, e.getMessage());
                    sendBroadcast(resultIntent);
                    return null;
                }
            }

            // Closing the writer in finally closes the shell's stdin, giving it end of input even
            // if a write failed.
            private void writeCommandToShell(Process process) throws IOException {
                OutputStreamWriter processStream = null;
                try {
                    processStream = new OutputStreamWriter(process.getOutputStream());
                    BufferedWriter shellInput = new BufferedWriter(processStream);

                    logger.debug("shell command: " + commandline);

                    shellInput.write(commandline);
                    shellInput.newLine();
                    shellInput.flush();

                    // Without this exit the shell would keep waiting for input, and waitFor would
                    // never return.
                    shellInput.write("exit");
                    shellInput.newLine();
                    shellInput.flush();
                } finally {
                    if (processStream != null)
                        try {
                            processStream.close();
                        } catch (IOException e) {
                        }
                }
            }
        }, "ShellExecutorThread");

        thread.start();

        // The Handler binds to the calling thread's looper, which is the main thread when called
        // from onStartCommand. For example, with a timeout of 5000, after 5 s any shell still
        // listed is destroyed and a "Process timed out." completion is sent. The worker thread may
        // then also broadcast its own completion for the same id.
        Handler handler = new Handler();
        if (timeout > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Process p : processes) {
                        try {
                            // Used as a non-blocking probe: it returns only for a process that has
                            // ended and throws otherwise.
                            p.exitValue();
                        } catch (IllegalThreadStateException e) {
                            p.destroy();

                            Intent result = new Intent();
                            result.setAction(actionShellCommandCompleted);
                            result.putExtra(extraRequestId, requestId);
                            result.putExtra(actionShellException, "Process timed out.");
                            sendBroadcast(result);
                        }
                    }
                }
            }, timeout);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, so such a start does
        // nothing.
        String action = intent != null ? intent.getAction() : null;

        if (action != null)
            if (action.equals(actionExecuteCommand)) {
                String requestId = intent.getStringExtra(extraRequestId);
                // Requests without an id are dropped, since replies could not be matched to them.
                if (requestId == null)
                    return START_STICKY;

                // A missing command extra gives null, which makes the write to the shell throw and
                // end in the exception completion.
                String commandline = intent.getStringExtra(extraCommandLine);
                boolean isSu = intent.getBooleanExtra(extraNeedsRoot, false);
                // The default of -1, and any value of zero or less, means no timeout is scheduled.
                long timeout = intent.getLongExtra(extraTimeout, -1);

                this.executeCommand(isSu, timeout, commandline, requestId);
            }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only start intents are served; binding always returns null.
        return null;
    }
}
