/*
 * Owns the SQLite-backed blackboard manager and exposes get, set and delete to RPC callers. Each
 * call splits a dotted key at its last dot into a blackboard prefix and a key pattern inside it.
 * The constructor schedules the expiry sweep to start after five minutes and repeat every sixty.
 * It also registers a synchronization job creator when a job registry is given. Change listeners
 * are stored with integer handles so they can be dropped later, and close() undoes these steps.
 */
package com.lanraria.android.siteremote.blackboard;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanraria.android.json.rpc.RPCMethod;
import com.lanraria.android.siteremote.jobs.IJobCreator;
import com.lanraria.android.siteremote.jobs.JobCreators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlackboardComponent {
    SqLiteBlackboardManager blackboardManager;
    private Context context;
    private ScheduledThreadPoolExecutor scheduler;
    private JobCreators jobCreator;
    private IJobCreator blackboardJobCreator;
    private List<WebViewToHandle> registeredChangeListener = new ArrayList<WebViewToHandle>();
    private Runnable removeRunnable;
    private ScheduledFuture<?> removeFuture;

    public BlackboardComponent(Context context, ScheduledThreadPoolExecutor scheduler, JobCreators jobCreator) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler is null");
        }

        this.context = context;
        this.scheduler = scheduler;
        this.jobCreator = jobCreator;

        this.blackboardManager = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(context), "CtS.");

        removeRunnable = new ExpiredRemovalTask(this);
        this.removeFuture = this.scheduler.scheduleAtFixedRate(removeRunnable, 5, 60, TimeUnit.MINUTES);

        if (this.jobCreator != null) {
            this.blackboardJobCreator = new BlackboardJobCreator(this);
            jobCreator.add(blackboardJobCreator);
        }
    }

    public IBlackboardManager getManager() {
        return this.blackboardManager;
    }

    public void close() {
        if (this.blackboardManager != null) {
            // Entries are wiped only when the preferences hold no "guid" value. The blackboard
            // taken with a null prefix is closed in finally even if removal fails, and the manager
            // is closed after that.
            SharedPreferences preferences = this.context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
            if (!preferences.contains("guid")) {
                // remove blackboard entries on close, if no guid is stored
                IBlackboard blackboard = this.blackboardManager.Get(null);
                try {
                    // keeps the checked catch below legal
                    if (false) {
                        throw (BlackboardException) null;
                    }
                    blackboard.RemoveAll("*");
                } catch (BlackboardException e) {
                    e.printStackTrace();
                } finally {
                    blackboard.Close();
                }

            }
            this.blackboardManager.Close();
        }

        if (this.jobCreator != null && this.blackboardJobCreator != null) {
            this.jobCreator.remove(blackboardJobCreator);
        }

        if (this.scheduler != null) {
            if (this.removeFuture != null) {
                // Cancelling without interrupting lets a sweep that is already running finish.
                // Removing and purging then drops the runnable from the executor's queue.
                this.removeFuture.cancel(false);
            }
            this.scheduler.remove(removeRunnable);
            this.scheduler.purge();
        }
    }

    @RPCMethod("get")
    public Object[] getValues(String key) {
        // For "a.b.c" the prefix is "a.b" and the remainder is "c". A key without a dot gives -1,
        // so substring(0, -1) throws StringIndexOutOfBoundsException.
        int position = key.lastIndexOf(".");
        String prefix = key.substring(0, position);
        String remainder = key.substring(position + 1);

        // Each call gets its own blackboard from the manager and closes it in finally, even when
        // the lookup throws.
        IBlackboard blackboard = null;
        try {
            blackboard = this.blackboardManager.Get(prefix);
            Iterator<BlackboardPair> pairs = blackboard.FindAll(remainder).iterator();
            List<Object> result = new ArrayList<Object>();
            while (pairs.hasNext()) {
                BlackboardPair next = pairs.next();
                // Entries whose stored value is null are skipped, so the array can be shorter than
                // the number of matches.
                if (next.Value.Value != null) {
                    result.add(next.Value.Value);
                }
            }

            return result.toArray(new Object[result.size()]);
        } finally {
            if (blackboard != null) {
                blackboard.Close();
            }
        }
    }

    @RPCMethod("set")
    public void setValue(String key, Object value) {
        int position = key.lastIndexOf(".");
        String prefix = key.substring(0, position);
        String remainder = key.substring(position + 1);

        IBlackboard blackboard = null;
        try {
            blackboard = this.blackboardManager.Get(prefix);
            blackboard.SetValue(remainder, value);
        } finally {
            if (blackboard != null) {
                blackboard.Close();
            }
        }
    }

    @RPCMethod("delete")
    public void deleteValue(String key) {
        int position = key.lastIndexOf(".");
        String prefix = key.substring(0, position);
        String remainder = key.substring(position + 1);

        IBlackboard blackboard = null;
        try {
            blackboard = this.blackboardManager.Get(prefix);
            blackboard.RemoveAll(remainder);
        } finally {
            if (blackboard != null) {
                blackboard.Close();
            }
        }
    }

    public void registerChangeListener(String keyPattern, int handle) {
        // The WebViewToHandle constructor subscribes itself with the manager, so the listener is
        // already live before it is stored here.
        WebViewToHandle changeHandler = new WebViewToHandle(this, keyPattern, handle, this.blackboardManager);
        this.registeredChangeListener.add(changeHandler);
    }

    /**
     * Removes every listener with this handle, not just the first. After a removal the index stays
     * put because the later items have shifted down.
     */
    public void removeChangeListener(int handle) {
        int i = 0;
        while (i < this.registeredChangeListener.size()) {
            WebViewToHandle listener = this.registeredChangeListener.get(i);
            if (listener.Handle == handle) {
                listener.Remove();
                this.registeredChangeListener.remove(i);
                continue;
            }

            i++;
        }
    }
}
