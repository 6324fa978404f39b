/*
 * Hides or shows the system bar by running shell commands, one at a time. hideStatusBar and
 * showStatusBar hand the work to a single static background looper thread. Each operation then
 * waits on the shared lock until no other operation is busy, starts its command and retries it on
 * failure. Every outcome path of the result handlers ends in the callback, release(), which clears
 * busy and wakes one waiter so the next operation can start.
 */
package com.lanraria.browser;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.ShellExecutor;

import org.joda.time.Duration;

public class SystemBarController {
    private static final String TAG = "StatusBar";
    /**
     * Passed as the transaction number in the service call command.
     */
    private static int HIDE_BAR_TRANSACTION = 42;
    /**
     * Static, so turn-taking covers all instances; true from waitForTurn until release().
     */
    private static Boolean busy = Boolean.FALSE;
    private static final Object lock = new Object();
    private static Handler looperHandler;
    private ShellExecutor shell;

    @Inject
    public SystemBarController(ShellExecutor shell)
    {
        this.shell = shell;
    }

    private void waitForTurn()
    {
        synchronized (lock)
        {
            try {
                // If the wait is interrupted, the exception is swallowed: busy is not set and the
                // caller proceeds anyway.
                if (busy)
                {
                    lock.wait();
                }

                busy = true;
            } catch (InterruptedException e) {

            }
        }
    }

    private void callHideStatusBar(final Runnable callback, final int retriesLeft, final Handler handler)
    {
        // Each attempt gets a 5000 ms limit.
        final ShellExecutor.ShellResult result = shell.executeWithHandler(true, Duration.millis(5000), handler,
            String.format("service call activity %s s16 com.android.systemui", HIDE_BAR_TRANSACTION));
        result.setCallback(() -> onHideResult(result, retriesLeft, callback, handler));
    }

    private void onHideResult(final ShellExecutor.ShellResult result, final int retriesLeft, final Runnable callback, final Handler handler)
    {
        if (result.hasFailed())
        {
            Exception executionException = result.getStartupError() != null ? result.getStartupError() : result.getExecutionError();
            // Starting from 3, retries count 3, 2, 1, 0, so a command runs at most four times;
            // after the last failure it is logged and the callback still runs, so the turn is
            // released.
            if (retriesLeft > 0)
            {
                Log.e(TAG, "HideError Could not hide system bar. Retry...", executionException);
                callHideStatusBar(callback, retriesLeft-1, handler);
            } else
            {
                com.lanraria.util.Log.getInstance().error(com.lanraria.util.Log.AppNames.lanraRiaAndroid, 0, "Could not hide system bar.");
                callback.run();
            }
        } else
        {
            Log.v(TAG, "HideCompleted with " + retriesLeft + " retries left");
            callback.run();
        }
    }

    private void hideBar(final Handler handler)
    {
        waitForTurn();
        callHideStatusBar(() -> release(), 3, handler);
    }

    private void callShowStatusBar(final Runnable callback, final int retriesLeft, final Handler handler)
    {
        final ShellExecutor.ShellResult result = shell.executeWithHandler(false, Duration.millis(5000), handler,
            "am", "startservice", "-n", "com.android.systemui/.SystemUIService");

        result.setCallback(() -> onShowResult(result, retriesLeft, callback, handler));
    }

    private void onShowResult(final ShellExecutor.ShellResult result, final int retriesLeft, final Runnable callback, final Handler handler)
    {
        if (result.hasFailed())
        {
            Exception executionException = result.getStartupError() != null ? result.getStartupError() : result.getExecutionError();
            if (retriesLeft > 0)
            {
                Log.e(TAG, "ShowError Could not show system bar. Retry...", executionException);
                callShowStatusBar(callback, retriesLeft-1, handler);
            } else
            {
                com.lanraria.util.Log.getInstance().error(com.lanraria.util.Log.AppNames.lanraRiaAndroid, 0, "Could not show system bar.");
                callback.run();
            }
        } else
        {
            Log.v(TAG, "ShowCompleted with " + retriesLeft + " retries left");
            callback.run();
        }
    }

    private void showBar(final Handler handler)
    {
        waitForTurn();
        callShowStatusBar(() -> release(), 3, handler);
    }

    private void runOnLooper(final Runnable callback)
    {
        synchronized (lock)
        {
            // The first call creates the thread and runs its callback there directly, because
            // looperHandler exists only after Looper.prepare() has run on that thread; later calls
            // post to it.
            if (looperHandler == null)
            {
                new Thread(() -> {
                    Looper.prepare();
                    // Handler() binds to the looper just prepared on this thread.
                    looperHandler = new Handler();
                    callback.run();
                    Looper.loop();
                }).start();
            } else
            {
                looperHandler.post(callback);
            }
        }
    }

    private void release()
    {
        synchronized (lock)
        {
            busy = Boolean.FALSE;
            // notify wakes only one waiting operation; the others keep waiting for later releases.
            lock.notify();
        }
    }

    void hideStatusBar(final Handler handler)
    {
        Log.v(TAG, "HideStart");
        runOnLooper(() -> hideBar(handler));
    }

    void showStatusBar(final Handler handler)
    {
        Log.v(TAG, "ShowStart");
        runOnLooper(() -> showBar(handler));
    }
}
