/*
 * Kills processes that the system reports as not responding. The constructor registers a receiver
 * for the ANR broadcast, and that receiver calls killUnresponsive. killUnresponsive uses
 * readTraces to parse the traces file into per-process blocks, then kills each whitelisted process
 * whose trace is newer than the last kill. lastKill is the shared state that stops traces left
 * over from earlier ANRs from causing repeat kills, and lock serialises the calls. destroy must be
 * called to unregister the receiver.
 */
package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanraria.util.ProcessManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnrKiller implements WatchDogComponent {
  Context context;
  WatchDogSettings settings;
  /**
   * Starts at the epoch, so on the first ANR every complete trace in the file counts as new.
   */
  Date lastKill = new Date(0);
  ProcessManager processManager;
  Pattern pidPattern;
  Pattern cmdPattern;
  Pattern endPattern;
  SimpleDateFormat dateFormat;
  private BroadcastReceiver anrReceiver;
  Object lock = new Object();
  boolean firstRun=true;

  public AnrKiller(WatchDogService context, ProcessManager processManager, WatchDogSettings settings) {
    this.context = context;
    this.settings = settings;
    this.processManager = processManager;

    // The header captures the pid and a timestamp; a block runs from this header to the next end
    // line.
    pidPattern = Pattern.compile("----- pid (\\d+) at (\\d+-\\d+-\\d+ \\d+:\\d+:\\d+) -----");
    cmdPattern = Pattern.compile("Cmd line: (.*)");
    endPattern = Pattern.compile("----- end (\\d+) -----");
    // The pattern stops at minutes and parse reads only the text it needs, so the seconds in a
    // header are ignored and trace times have minute resolution.
    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    anrReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.w("WatchDogAnr", "ANR dialog showing, going to kill not responding processes ...");

        // Up to 10 retries, 100 ms apart, give the traces file roughly one more second to become
        // readable.
        killUnresponsive(10);
      }
    };

    context.registerReceiver(anrReceiver, new IntentFilter("android.intent.action.ANR"));
  }

  private void killUnresponsive(int retries) {
    try {
      synchronized (lock) {
        List<AnrProcessInfo> traces = readTraces();
        Date lastTrace = new Date(0);
        for (AnrProcessInfo info : traces) {
          if (settings.isWhitelisted(info.getProcessName())) {
            // Only traces newer than the previous kill are acted on, and the watchdog never kills
            // its own process.
            if (info.time.after(lastKill) && info.pid != android.os.Process.myPid())
            {
              processManager.killProcess(info.pid);
              Log.w("WatchDogAnr", String.format(
                      "killed not responding process %s (%s)\n%s",
                      info.processName,
                      info.pid,
                      info.trace));

              // Tracks the newest killed trace; lastKill advances to it below, so the same trace
              // cannot cause a second kill.
              if (info.time.after(lastTrace)) {
                lastTrace = info.time;
              }
            }
          }
        }

        if (lastTrace.after(lastKill)) {
          lastKill = lastTrace;
        }
      }
    } catch (IOException ex) {
      // The IOException leaves the synchronized block, so the lock is released before the sleep
      // and the recursive retry; starting from 10 that makes at most 11 attempts.
      if (retries > 0) {
        Log.d("WatchDogAnr", "could not parse traces, going to retry...", ex);

        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        killUnresponsive(retries - 1);
      } else {
        Log.w("WatchDogAnr", "could not parse traces", ex);
      }
    }
  }

  /**
   * Returns one entry per complete block. A block cut off by the end of the file is dropped, and
   * lines outside blocks are skipped. Each entry keeps the raw block text, header and end line
   * included, for the log.
   */
  private List<AnrProcessInfo> readTraces() throws IOException {
    List<AnrProcessInfo> result = new ArrayList<AnrProcessInfo>();
    FileInputStream fileInputStream = null;
    InputStreamReader inputStreamReader = null;
    BufferedReader bufferedReader = null;
    try {
      fileInputStream = new FileInputStream("/data/anr/traces.txt");
      inputStreamReader = new InputStreamReader(fileInputStream);
      bufferedReader = new BufferedReader(inputStreamReader);

      String line;
      while ((line = bufferedReader.readLine()) != null) {
        Matcher matcher = pidPattern.matcher(line);
        if (matcher.matches()) {
          AnrProcessInfo info = new AnrProcessInfo();
          StringWriter stringWriter = new StringWriter();
          BufferedWriter writer = new BufferedWriter(stringWriter);
          writer.append(line);
          writer.newLine();
          try {
            // A pid too large for int leaves pid null, so the block is dropped at the completeness
            // check.
            info.pid = Integer.parseInt(matcher.group(1));
          } catch (NumberFormatException ex)
          {
          }
          try {
            info.time = dateFormat.parse(matcher.group(2));
          } catch (ParseException ex)
          {
          }

          while ((line = bufferedReader.readLine()) != null) {
            writer.append(line);
            writer.newLine();

            // Only the first Cmd line in a block names the process.
            if (info.processName == null) {
              Matcher cmdMatcher = cmdPattern.matcher(line);
              if (cmdMatcher.matches()) {
                info.processName = cmdMatcher.group(1);
              }
            }

            Matcher endMatcher = endPattern.matcher(line);
            if (endMatcher.matches()) {
              writer.flush();
              info.trace = stringWriter.toString();

              // only complete traces are collected
              if (info.pid != null && info.time != null && info.processName != null) {
                result.add(info);
              }
              break;
            }
          }

          writer.close();
        }
      }
    } finally {
      if (bufferedReader != null) {
        bufferedReader.close();
      }

      if (inputStreamReader != null) {
        inputStreamReader.close();
      }

      if (fileInputStream != null) {
        fileInputStream.close();
      }
    }

    return result;
  }

  @Override
  public void destroy() {
    if (anrReceiver != null) {
      context.unregisterReceiver(anrReceiver);
      anrReceiver = null;
    }
  }

  @Override
  public void run() {
    if (firstRun) {
      try {
        firstRun=false;
      } catch (Exception ex)
      {
      }
    }
  }

  private class AnrProcessInfo {
    Integer pid;
    String trace;
    Date time;
    String processName;

    /**
     * Strips a subprocess suffix, so com.example.app:remote is checked against the whitelist as
     * com.example.app.
     */
    public String getProcessName() {
      return processName.replaceAll(":.*", "");
    }
  }
}
