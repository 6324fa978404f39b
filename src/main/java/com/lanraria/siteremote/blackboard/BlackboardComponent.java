/*
 * Exposes a blackboard through the RPC methods get, set and delete. Each call splits a
 * "Prefix.Filter" argument at its last dot, opens a board for the prefix from the shared SQLite
 * manager, acts on the filter and closes the board in a finally block. The constructor schedules
 * periodic removal of expired entries and, when a job registry is given, registers a creator for
 * the "SynchronizeBlackboard" job; close undoes both and clears all entries when the "SiteRemote"
 * preferences hold no "guid". Change listeners are subscribed with the manager under an integer
 * handle and removed by that handle.
 */
package com.lanraria.siteremote.blackboard;

import android.content.Context;

import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;
import com.lanraria.siteremote.jobs.SynchronizeBlackboardJob;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BlackboardComponent
{
	private static Logger Log = Logger.getLogger ("SiteRemote Client");
    public BlackboardManagerInterface getManager ()
    {
        return this.blackboardManager;
    }
    private Context context;
    /**
     * Held as the SQLite implementation; the constructor casts its argument, so a manager of
     * another type throws ClassCastException there.
     */
    private SqLiteBlackboardManager blackboardManager;
    private ScheduledThreadPoolExecutor scheduler;

    private JobCreators jobCreator;
    private IJobCreator blackboardJobCreator;
    private Runnable removeRunnable;
    private ScheduledFuture<?> removeFuture;
    /**
     * Kept in registration order; one handle may appear several times, and removeChangeListener
     * drops every entry that carries it.
     */
    private List<WebViewToHandle> registeredChangeListener = new ArrayList <> ();

    public BlackboardComponent (
            Context context,
            BlackboardManagerInterface blackboardManager,
            ScheduledThreadPoolExecutor scheduler,
            JobCreators jobCreator)
    {
        if (context == null)
            throw new IllegalArgumentException ("context is null");
        if (scheduler == null)
            throw new IllegalArgumentException ("scheduler is null");

        this.context = context;
        this.scheduler = scheduler;
        this.jobCreator = jobCreator;
        // The Application's manager (LanraRiaApplicationModuleMain): change handlers belong to one manager.
        this.blackboardManager = (SqLiteBlackboardManager) blackboardManager;

        // Only BlackboardException is caught, because a task run by scheduleAtFixedRate that
        // throws is not run again.
        this.removeRunnable = new Runnable ()
        {

            @Override public void run ()
            {
                try
                {
                    // The constructor does not null-check the manager, so this guard skips cleanup
                    // when none was given.
                    if (BlackboardComponent.this.blackboardManager != null)
                        BlackboardComponent.this.blackboardManager.RemoveExpired ();
                }
                catch (BlackboardException ak_Ex)
                {
                }
            }
        };

        // First run 5 minutes after construction, then every 60 minutes; the future is kept so
        // close can cancel it.
        this.removeFuture = scheduler.scheduleAtFixedRate (
                this.removeRunnable,
                5,
                60,
                TimeUnit.MINUTES);

        if (this.jobCreator != null)
        {
            // create ignores its name argument and builds a new SynchronizeBlackboardJob over the
            // same manager for any name passed.
            this.blackboardJobCreator = new IJobCreator () {
                @Override public Job create (String as_Name)
                {
                    return new SynchronizeBlackboardJob (BlackboardComponent.this.blackboardManager);
                }

                @Override public String[] getSupportedJobs ()
                {
                    return new String[] { "SynchronizeBlackboard" };
                }

                @Override public Boolean isSupported (String as_Name)
                {
                    return "SynchronizeBlackboard".equals (as_Name);
                }
            };

            this.jobCreator.add (this.blackboardJobCreator);
        }
        
    }

    public void close ()
    {
        if (this.blackboardManager != null)
        {
            // Mode 0 is the private preferences mode; with no "guid" entry, every entry of the
            // unprefixed board is removed with the pattern "*".
            if (!context.getSharedPreferences ("SiteRemote", 0)
            .contains ("guid"))
            {
                // The board is closed in finally even when removal fails, and a failure is only
                // logged, so close goes on to unregister the job and the timer.
                BlackboardInterface ln_Blackboard = this.blackboardManager.Get (null);
                try
                {
                    ln_Blackboard.RemoveAll ("*");
                }
                catch (BlackboardException ak_Ex)
                {
               		Log.error("BlackboardComponent: Failed to remove old blackboard entries. Exception: " + ak_Ex.getMessage (), ak_Ex);
                }
                finally
                {
                    ln_Blackboard.Close ();
                }
            }
            // The manager is the Application's and stays open.
        }

        if (this.jobCreator != null && this.blackboardJobCreator != null)
            this.jobCreator.remove (this.blackboardJobCreator);

        if (this.removeFuture != null)
        {
            // cancel(false) lets a cleanup already running finish; removing the future from the
            // executor keeps it out of the queue, which cancel alone does not do under the
            // executor's default policy.
            this.removeFuture.cancel (false);
            if (this.scheduler != null && this.removeFuture instanceof Runnable)
                this.scheduler.remove ((Runnable) this.removeFuture);
        }
    }

    /**
     *
     * @param as_keyFilter syntax: Prefix.Filter
     */
    @RPCMethod ("delete")
    public void deleteValue (String as_keyFilter) throws BlackboardException
    {
        // Example: "device.status.*" has its last dot at index 13, giving prefix "device.status"
        // and filter "*"; a filter with no dot yields index -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int ln_Index = as_keyFilter.lastIndexOf (".");
        String ln_Prefix = as_keyFilter.substring (0, ln_Index);
        String ln_Key = as_keyFilter.substring (ln_Index + 1);
        BlackboardInterface ak_Blackboard = null;
        try
        {
            ak_Blackboard = this.blackboardManager.Get (ln_Prefix);
            // The part after the last dot is the search pattern, applied on the board the manager
            // returned for the prefix.
            ak_Blackboard.RemoveAll (ln_Key);
        }
        finally
        {
            if (ak_Blackboard != null)
                ak_Blackboard.Close ();
        }
    }

    /**
     *
     * @param as_keyFilter syntax: Prefix.Filter
     * @return the non-null values of all matching entries
     */
    @RPCMethod ("get")
    public Object[] getValues (String as_keyFilter) throws BlackboardException
    {
        // Split exactly as in deleteValue.
        int ln_Index = as_keyFilter.lastIndexOf (".");
        String ln_Prefix = as_keyFilter.substring (0, ln_Index);
        String ln_Key = as_keyFilter.substring (ln_Index + 1);
        BlackboardInterface ln_Blackboard = null;
        try
        {
            ln_Blackboard = this.blackboardManager.Get (ln_Prefix);
            Iterable<BlackboardPair> ln_Elements = ln_Blackboard.FindAll (ln_Key);
            List<Object> ln_Values = new ArrayList <> ();
            // Keys are dropped, so the caller receives bare values in the order FindAll yields
            // them, and an empty array when nothing matches.
            for (BlackboardPair ak_Element : ln_Elements)
            {
                Object ak_Value = ak_Element.Value.Value;
                if (ak_Value != null)
                    ln_Values.add (ak_Value);
            }

            return ln_Values.toArray (new Object[ln_Values.size ()]);
        }
        finally
        {
            if (ln_Blackboard != null)
                ln_Blackboard.Close ();
        }
    }

    public void registerChangeListener (
            String as_keyFilter,
            int an_handle)
    {
        // Unlike the RPC methods, the filter is not split at its dot; the whole string becomes the
        // subscription prefix, for all three change types.
        WebViewToHandle lk_handle = new WebViewToHandle (as_keyFilter, an_handle, this.blackboardManager);

        this.registeredChangeListener.add (lk_handle);
    }

    public void removeChangeListener (int an_handle)
    {
        // The index advances only when nothing was removed, because remove(i) shifts the next
        // entry into slot i.
        for (int i = 0;i < this.registeredChangeListener.size ();)
        {
            WebViewToHandle lk_handle = this.registeredChangeListener.get (i);
            if (lk_handle.Handle == an_handle)
            {
                // Unsubscribing from the manager removes every subscription held by this wrapper
                // object, whatever its prefix or types.
                lk_handle.Remove ();

                this.registeredChangeListener.remove (i);
            }
            else
            {
                ++i;
            }

        }
    }

    /**
     *
     * @param as_keyFilter syntax: Prefix.Filter
     * @param ao_value
     */
    @RPCMethod ("set")
    public void setValue (String as_keyFilter, Object ao_value) throws BlackboardException
    {
        // Split exactly as in deleteValue; the value is stored under the part after the last dot.
        int ln_Index = as_keyFilter.lastIndexOf (".");
        String ln_Prefix = as_keyFilter.substring (0, ln_Index);
        String ln_Key = as_keyFilter.substring (ln_Index + 1);
        BlackboardInterface ak_Blackboard = null;
        try
        {
            ak_Blackboard = this.blackboardManager.Get (ln_Prefix);
            ak_Blackboard.SetValue (ln_Key, ao_value);
        }
        finally
        {
            if (ak_Blackboard != null)
                ak_Blackboard.Close ();
        }
    }

    /**
     * Pairs a manager subscription with the caller's integer handle and passes each change to
     * objectModel.sendCallback with old and new values unwrapped from their Expirable; while
     * objectModel is null a change is dropped.
     */
    private class WebViewToHandle implements BlackboardManagerInterface.BlackboardChangeHandler
    {
        private ObjectModel objectModel;
        public int Handle;
        private SqLiteBlackboardManager blackboardManager;

        public WebViewToHandle (String as_keyFilter, int an_handle, SqLiteBlackboardManager blackboardManager)
        {
            this.blackboardManager = blackboardManager;
            blackboardManager.AddChangeHandler (as_keyFilter, EnumSet.of (BlackboardChangeType.Remove,
                    BlackboardChangeType.AddOrModify, BlackboardChangeType.Expired), this);
            this.objectModel = null;
            this.Handle = an_handle;
        }

        public void Remove ()
        {
            this.blackboardManager.RemoveChangeHandler (this);
        }

        @Override public void onChanged (BlackboardInterface ak_Source, BlackboardChangeType ae_ChangeType, String key,
                Expirable aV_OldValue, Expirable av_NewValue)
        {
            if (this.objectModel == null)
                return;
            // A missing old or new Expirable is sent as a null value.
            this.objectModel.sendCallback (
                    this.Handle,
                    null,
                    key,
                    aV_OldValue == null ? null : aV_OldValue.Value,
                    av_NewValue == null ? null : av_NewValue.Value,
                    ae_ChangeType);

        }
    }
}
