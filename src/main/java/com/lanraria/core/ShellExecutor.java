package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.inject.Inject;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.ArgumentNullException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

/**
 * Asynchronously executes shell commands via the ShellService.
 */
public class ShellExecutor {
    /**
     * Represents the result of an asynchronous shell execution. Results allow waiting for the
     * command to start and for it to complete. A single callback may be set that is called once
     * the command has completed.
     */
    public class ShellResult {
        /**
         * An exception if execution fails early because the shell service failed to start.
         */
        private ShellStartupException startupError = null;
        
        /**
         * An exception if the specific command failed for some reason.
         */
        private Exception executionError = null;
        
        /**
         * Set when the command has started or completed.
         */
        private ManualResetEvent stdoutBuffer = null;
        
        /**
         * Set when the command has completed.
         */
        private ManualResetEvent stderrBuffer = null;
        
        /**
         * Exit code of the shell process.
         */
        private int exitCode = -1;
        
        /**
         * Stdout of the shell command.
         */
        private String stdoutText = null;
        
        /**
         * Stderr of the shell command.
         */
        private String stderrText = null;
        
        /**
         * Called after the process and its output has been read.
         */
        private Runnable callback;
        
        /**
         * Both events start unset. Only the private callbacks below, driven by the broadcast
         * receivers, set them.
         */
        public ShellResult() {
            stdoutBuffer = new ManualResetEvent(false);
            stderrBuffer = new ManualResetEvent(false);
        }
        
        /**
         * Results are stored before the events are set, so a waiter woken by them finds the values
         * in place. The callback is read once into a local, and a callback set after this point is
         * never called.
         */
        private void onCompleted(int exitCode, String stdout, String stderr) {
            LOG.debug("Result - completed");
            
            this.exitCode = exitCode;
            this.stdoutText = stdout;
            this.stderrText = stderr;
            
            stdoutBuffer.set();
            stderrBuffer.set();
            
            Runnable callback = this.callback;
            
            if (callback != null) {
                try {
                    // Exceptions are logged and swallowed so they never reach the broadcast
                    // receiver that completed the request.
                    callback.run();
                }
                catch (Throwable ex) {
                    LOG.error("Failed to execute callback. Exception: " + ex.getMessage(), ex);
                }
            }
        }
        
        /**
         * Records the execution error and completes the result.
         */
        private void onExecutionFailed(Exception ex) {
            // Both failure paths complete with exit code -1 and null output, so awaitStderr
            // returns on failure too.
            if (ex == null) {
                throw new ArgumentNullException("ex");
            }
            
            LOG.debug(String.format("Result - executionFailed '%s'.", ex.getMessage()));
            
            executionError = ex;
            
            onCompleted(-1, null, null);
        }
        
        /**
         * Sets only the start event. Completion is still pending and the request stays registered.
         */
        private void onStarted() {
            stdoutBuffer.set();
            
            LOG.debug("Result - Started.");
        }
        
        /**
         * Records the startup error and completes the result.
         */
        private void onStartupFailed(ShellStartupException ex) {
            if (ex == null) {
                throw new ArgumentNullException("ex");
            }
            
            LOG.debug(String.format("Result - startupFailed '%s'.", ex.getMessage()));
            
            startupError = ex;
            
            onCompleted(-1, null, null);
        }
                
        /**
         * Gets the exception that occurred while executing the command, if any.
         * @return The execution exception.
         */
        public Exception getExecutionError() {
            return executionError;
        }
        
        /**
         * Gets the exit code from the shell (only available once the process has exited).
         * @return The exit code from the shell process.
         */
        public int getExitCode() {
            return exitCode;
        }
        
        /**
         * Gets the exception that occurred while starting the shell, if any.
         * @return The startup exception.
         */
        public ShellStartupException getStartupError() {
            return startupError;
        }
        
        /**
         * Gets the standard error of the shell process (valid after process has exited). Wait with
         * {@link ShellResult#awaitStderr} before calling this method.
         * @return The entire contents the shell's stderr feed.
         */
        public String getStderr() {
            return this.stderrText;
        }
        
        /**
         * Gets the standard output of the shell process (valid after process has exited). Wait with
         * {@link ShellResult#awaitStderr} before calling this method.
         * @return The entire contents the shell's stdout feed.
         */
        public String getStdout() {
            return this.stdoutText;
        }
        
        /**
         * Whether or not this execution has failed (at any stage).
         * @return True if startup or execution failed.
         */
        public boolean hasFailed() {
            return executionError != null || startupError != null;
        }
        
        /**
         * Sets a callback that is called once the process has completed. The callback may be invoked
         * on another thread.
         * @param callback The callback to call once the process completes.
         */
        public void setCallback(Runnable callback) {
            this.callback = callback;
        }
        
        /**
         * Waits the specified amount of time for the command to complete.
         * @param timeoutInMs Timeout (in milliseconds).
         * @return True if the command completed before timeout, otherwise false.
         * @throws InterruptedException If interrupted while waiting.
         */
        public boolean awaitStderr(int timeoutInMs) throws InterruptedException {
            // Despite its name, this waits for completion, since only onCompleted sets
            // stderrBuffer.
            return stderrBuffer.awaitMillis(timeoutInMs);
        }
        
        /**
         * Waits the specified amount of time for the command to start or complete.
         * @param timeoutInMs Timeout (in milliseconds).
         * @return True if the command started or completed before timeout, otherwise false.
         * @throws InterruptedException If interrupted while waiting.
         */
        public boolean awaitStdout(int timeoutInMs) throws InterruptedException {
            // Returns as soon as the command has started, or on completion or failure if it never
            // reports a start.
            return stdoutBuffer.awaitMillis(timeoutInMs);
        }
    }
    
    public class ShellStartupException extends Exception {
        public ShellStartupException(String msg) {
            super(msg);
        }
    }
    
    private static final Logger LOG = Logger.getLogger("SiteRemote Client:Shell");
    
    /**
     * Request ids join this process's pid with the counter, for example "1234_7", so ids from
     * different processes never collide in shared broadcasts.
     */
    private static Integer requestCounter = new Integer(0);
    private static Integer processId = android.os.Process.myPid();
    // Pending requests, by request id:
    private static HashMap<String, PendingRequest> pendingRequests = new HashMap<String, PendingRequest>();
    
    // Receivers for the shell service's broadcasts, registered once:
    private static BroadcastReceiver resultReceiver = null;
    private static BroadcastReceiver startupReceiver = null;
    private static BroadcastReceiver startedReceiver = null;
    
    private boolean initialized = false;
    
    private boolean shutdownRequested = false;
    
    private boolean connected = false;
    
    private final Object serviceLock = new Object();
    
    private final Context context;
    
    private boolean serviceStarted = false;
    
    private class PendingRequest {
        ShellResult result;
        Handler handler;
        
        private PendingRequest(ShellResult result, Handler handler) {
            this.result = result;
            this.handler = handler;
        }
    }
    
    /**
     * Locks on the class because the counter is static and shared by every instance.
     */
    private int nextRequestId() {
        synchronized (ShellExecutor.class) {
            return ShellExecutor.requestCounter++;
        }
    }
    
    /**
     * The delimiter goes only between items. Empty input gives "", and ["ls", "-l"] with " " gives
     * "ls -l".
     */
    static String join(Iterable<String> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = s.iterator();
        
        if (iter.hasNext())
            builder.append(iter.next());
        
        while (iter.hasNext()) {
            builder.append(delimiter).append(iter.next());
        }

        return builder.toString();
    }
    
    /**
     * The receivers are static and registered once per process, on the first instance's context.
     * Later instances return early and share them.
     */
    private void registerReceivers() {
        if (resultReceiver != null) {
            return;
        }
        
        if (resultReceiver != null) {
            return;
        }
        
        // The request is removed before completion, so a repeated broadcast for the same id is
        // ignored. Ids not in the map, such as those from other processes, are dropped.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String requestId = intent.getStringExtra(ShellService.extraRequestId);
                
                if (requestId == null) {
                    return;
                }
                
                // -2 when the extra is missing, which keeps it distinct from the -1 used for
                // failures.
                final int exitCode = intent.getIntExtra(ShellService.extraExitCode, -2);
                final String stdout = intent.getStringExtra(ShellService.extraCommandStdout);
                final String stderr = intent.getStringExtra(ShellService.extraCommandStderr);
                final String exception = intent.getStringExtra(ShellService.actionShellException);
                
                LOG.debug(String.format("Execution request Id - '%s', %s", requestId, exception == null ? "success" : "failed"));
                
                PendingRequest request = null;
                
                synchronized (pendingRequests) {
                    request = pendingRequests.get(requestId);
                    pendingRequests.remove(requestId);
                }
                
                // Completion runs outside the lock, so a slow callback never blocks other
                // receivers from using the map.
                if (request != null) {
                    if (exception != null) {
                        request.result.onExecutionFailed(new Exception(exception));
                    }
                    else { 
                        request.result.onCompleted(exitCode, stdout, stderr);
                    }
                }
            }
        };
        
        startupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String requestId = intent.getStringExtra(ShellService.extraRequestId);
                
                if (requestId == null) {
                    return;
                }
                
                final String exception = intent.getStringExtra(ShellService.actionShellException);
                
                LOG.debug(String.format("Execution request Id - '%s', Startup - %s", requestId, exception == null ? "success" : "failed"));
                
                PendingRequest request = null;
                
                synchronized (pendingRequests) {
                    request = pendingRequests.get(requestId);
                    pendingRequests.remove(requestId);
                }
                
                if (request != null) {
                    // A startup failure ends the request: it has already been removed from the
                    // map, and the result completes with -1.
                    request.result.onStartupFailed(new ShellStartupException(exception));    
                }
            }
        };
        
        startedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String requestId = intent.getStringExtra(ShellService.extraRequestId);
                
                if (requestId == null) {
                    return;
                }
                
                LOG.debug(String.format("Execution request Id - '%s', Started", requestId));
                
                PendingRequest request = null;
                
                // Only looked up, not removed, because the request must stay pending for its
                // completion broadcast.
                synchronized (pendingRequests) {
                    request = pendingRequests.get(requestId);
                }
                
                if (request != null) {
                    request.result.onStarted();
                }
            }
        };
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(resultReceiver, new IntentFilter(ShellService.actionShellCommandCompleted), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(startupReceiver, new IntentFilter(ShellService.actionShellStartFailed), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(startedReceiver, new IntentFilter(ShellService.actionShellStarted), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            context.registerReceiver(resultReceiver, new IntentFilter(ShellService.actionShellCommandCompleted));
            context.registerReceiver(startupReceiver, new IntentFilter(ShellService.actionShellStartFailed));
            context.registerReceiver(startedReceiver, new IntentFilter(ShellService.actionShellStarted));
        }
    }
    
    @Inject
    public ShellExecutor(Context context) {
        this.context = context;
        
        // Every instance calls this, but only the first registers.
        registerReceivers();
    }
    
    /**
     * Executes a command line via the shell service.
     * @param needsRoot Whether the command must be run as root.
     * @param timeout Timeout for the command.
     * @param handler Handler stored with the pending request.
     * @param cmdPlusParams Command and its parameters.
     * @return Asynchronous result object.
     */
    public ShellExecutor.ShellResult executeWithHandler(boolean needsRoot, Duration timeout, Handler handler, String... cmdPlusParams) {
        // Parameters are joined with single spaces and no quoting, so an argument containing
        // spaces reaches the service as several words.
        final String cmdLine = join(Arrays.asList(cmdPlusParams), " ");
        final String requestId = Integer.toString(ShellExecutor.processId) + "_" + Integer.toString(nextRequestId());
        
        // Register the pending request before starting the service:
        final ShellExecutor.ShellResult result = new ShellExecutor.ShellResult();

        final PendingRequest request = new PendingRequest(result, handler);
        
        // Added to the map before startService, so a fast reply never arrives for an unknown id
        // and gets dropped.
        synchronized (pendingRequests) {
            pendingRequests.put(requestId, request);
        }
        
        Intent intent = new Intent(context, ShellService.class);
        
        intent.setAction(ShellService.actionExecuteCommand);
        intent.putExtra(ShellService.extraCommandLine, cmdLine);
        intent.putExtra(ShellService.extraRequestId, requestId);
        intent.putExtra(ShellService.extraNeedsRoot, needsRoot);
        // The timeout is sent to the service in milliseconds.
        intent.putExtra(ShellService.extraTimeout, timeout.getMillis());
        
        context.startService(intent);
        
        return result;
    }
    
    public ShellExecutor.ShellResult executeWithTimeout(boolean needsRoot, Duration timeout, String... cmdPlusParams) {
        return executeWithHandler(needsRoot, timeout, null, cmdPlusParams);
    }
    
    public ShellExecutor.ShellResult execute(boolean needsRoot, String... cmdPlusParams) {
        // The default timeout is 5 seconds.
        return executeWithTimeout(needsRoot, Duration.millis(5000), cmdPlusParams);
    }
    
    public void startShellService() {
        // The flag is per instance, so another instance may send this start intent again.
        if (!serviceStarted) {
            context.startService(new Intent(context, ShellService.class));
            serviceStarted = true;
        }
    }
}
