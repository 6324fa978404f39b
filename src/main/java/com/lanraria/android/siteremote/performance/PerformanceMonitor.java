/*
 * PerformanceMonitor keeps a set of performance counters and stores their definitions and readings
 * in a SQLite database with one definition table and one sample table. The constructor reloads the
 * stored definitions and recreates their counters at once; setCounters and AddCounter change the
 * running set, and RemoveCounter deletes both rows and counters. Each active counter is scheduled
 * at a fixed rate on a two-thread executor, and each tick hands QueryEventHandler to the
 * application's executor, which reads a value and inserts a sample row. The mk_Counters list is
 * also the lock around the list, the scheduled-task map and most database calls. GetCounterData
 * and ClearCounterData read and prune samples, and close() stops sampling and empties both tables
 * when no "guid" preference exists.
 */
package com.lanraria.android.siteremote.performance;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.siteremote.ManualResetEvent;
import com.lanraria.android.siteremote.blackboard.Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class PerformanceMonitor {

    private static final String ms_DefinitionTableName = "tblCounterDefinition";
    private static final String ms_DataTableName = "tblCounterData";

    /**
     * CreateCounter picks the concrete counter class by index into this array, so reordering or
     * inserting entries changes which class each definition gets; Idx -1 marks a definition that
     * has no database row.
     */
    static CounterDefinition[] supportedCounters = new CounterDefinition[] {
        new CounterDefinition(-1, "Battery", "Level" ), 
        new CounterDefinition(-1, "Power", "ChargeStatus" ), 
        new CounterDefinition(-1, "System", "Uptime" ), 
        new CounterDefinition(-1, "Network", "RSSI", "WiFi" ), 
        new CounterDefinition(-1, "Network", "Connected", "WiFi" ), 
        new CounterDefinition(-1, "Processor", "% Processor Time", "_Total" ), 
        new CounterDefinition(-1, "Processor", "% Privileged Time", "_Total" ),
        new CounterDefinition(-1, "Memory", "Available Bytes" ),
        new CounterDefinition(-1, "Network Interface", "Bytes Sent/sec", "*" ), 
        new CounterDefinition(-1, "Network Interface", "Bytes Received/sec", "*" ), 
        new CounterDefinition(-1, "Network", "RSSI", "Phone" ), 
        new CounterDefinition(-1, "Network", "Connected", "Phone" ),
        new CounterDefinition(-1, "Process", "% Processor Time", "LanraRia Android" ), 
        new CounterDefinition(-1, "Process", "Working Set", "LanraRia Android" ),
        };
    
    /**
     * Active counters; the list is also the monitor for the synchronized blocks around database
     * access and the scheduled-task map.
     */
    private List<CounterBase> mk_Counters = new ArrayList<CounterBase>();
    private SQLiteDatabase writableDb, readableDb;
    Context context;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Holds the fixed-rate future of each active counter so InternalRemoveCounter can cancel
     * exactly that counter's task.
     */
    private final Map<CounterBase, ScheduledFuture<?>> scheduledTasks = new HashMap<CounterBase, ScheduledFuture<?>>();
    /**
     * Only used when CreateCounter runs with immediately false; the constructor does not check it
     * for null.
     */
    private Handler loopedHandler;

    /**
     * Opening the helper creates both tables on first use, and LoadCounterDefinitions then builds
     * and schedules the stored counters on this thread, so sampling has already started when the
     * constructor returns.
     */
    public PerformanceMonitor(Context c, Handler lpooedHandler) {

        if (c == null)
            throw new IllegalArgumentException("context");

        DbOpenHelper openHelper = new DbOpenHelper(c);
        this.writableDb = openHelper.getWritableDatabase();
        this.readableDb = openHelper.getWritableDatabase();
        this.context = c;
        
        // The scheduler's threads only submit work to the application's executor, so two threads
        // are enough for any number of counters.
        scheduler = new ScheduledThreadPoolExecutor(2); 
        loopedHandler = lpooedHandler;

        LoadCounterDefinitions();
    }

    /**
     * The periodic futures stay in scheduledTasks; close() stops them by shutting the scheduler
     * down right after, which by default cancels periodic tasks.
     */
    private void CloseCounters() {
        for (CounterBase counter : mk_Counters) {
            counter.close();
        }
        mk_Counters.clear();
    }

    /**
     * Returns the concrete counter for the first supportedCounters entry that matches, or null
     * when none matches, construction throws, or the handler rejects the post.
     */
    private CounterBase CreateCounter(final CounterDefinition definition, boolean immediately) {
        
        // An anonymous Runnable cannot assign a local variable, so the result travels back to this
        // method through this holder.
        final CounterWrapper wrapper = new CounterWrapper();
        final ManualResetEvent event = new ManualResetEvent(false);
        final Runnable runnable =
        new Runnable() 
        {
            @Override
            public void run() {
                try {
                    if (supportedCounters[0].Matches(definition)) {
                        wrapper.setCounter (new BatteryLevelCounter(context, definition));
                    } else if (supportedCounters[1].Matches(definition)) {
                        wrapper.setCounter (new PowerStateCounter(context, definition));
                    } else if (supportedCounters[2].Matches(definition)) {
                        wrapper.setCounter (new UptimeCounter(definition));
                    } else if (supportedCounters[3].Matches(definition)) {
                        wrapper.setCounter (new WiFiRssiCounter(context, definition));
                    } else if (supportedCounters[4].Matches(definition)) {
                        wrapper.setCounter (new WiFiConnectedCounter(context, definition));
                    } else if (supportedCounters[5].Matches(definition)) {
                        wrapper.setCounter (new TotalCpuTimeCounter(definition));
                    } else if (supportedCounters[6].Matches(definition)) {
                        wrapper.setCounter (new SystemCpuTimeCounter(definition));
                    } else if (supportedCounters[7].Matches(definition)) {
                        wrapper.setCounter (new AvailableMemoryCounter(context, definition));
                    } else if (supportedCounters[8].Matches(definition)) {
                        wrapper.setCounter (new NetworkTxCounter(definition));
                    } else if (supportedCounters[9].Matches(definition)) {
                        wrapper.setCounter (new NetworkRxCounter(definition));
                    } else if (supportedCounters[10].Matches(definition)) {
                        wrapper.setCounter (new TelephonyRssiCounter(context, definition));
                    } else if (supportedCounters[11].Matches(definition)) {
                        wrapper.setCounter (new TelephonyConnectedCounter(context, definition));
                    } else if (supportedCounters[12].Matches(definition)) {
                        wrapper.setCounter (new ProcessCpuTimeCounter(definition));
                    } else if (supportedCounters[13].Matches(definition)) {
                        wrapper.setCounter (new ProcessMemoryUsageCounter(context, definition));
                    }
                    
                } catch (Exception e) {
                    // The exception is only logged; the wrapper keeps its null, so the caller sees
                    // a failed creation.
                    Log.w("Failed to create a PERFORMANCE counter: " + definition.toString() + ". Exception: " + e.getMessage(), e);
                } finally {
                	// Set in finally so the thread waiting below is released on success, failure
                	// and no match alike.
                	event.set();
                }
            }
        };

        // Unless asked to run immediately, the counter is created on the handler's thread
        // and we wait up to 10 seconds for it.
        if (!immediately) {
        	// post returns false when the handler's looper is exiting; no counter is created then.
        	if (!loopedHandler.post(runnable)) {
        		return null;
        	}
        	try {
                if (false)
        			throw new InterruptedException();
        		
	        	// The wait's outcome is not checked: after the timeout, whatever the wrapper holds
	        	// at that moment is returned.
	        	event.WaitOne(10000);
			} catch (InterruptedException e) {
			}
        } else {
        	// Used at startup, where the calling thread builds the counter directly.
        	runnable.run();
        }
        
        return wrapper.getCounter();
    }

    /**
     * One row per reading; the timestamp is stored as epoch milliseconds and the insert holds the
     * shared lock like every other database call here.
     */
    private void AddSample(long idx, DateTime timeStamp, float value) {
        ContentValues values = new ContentValues();
        values.put("Idx", idx);
        values.put("TimeStamp", timeStamp.getMillis());
        values.put("Value", value);
        
        synchronized (mk_Counters) {
            writableDb.insert(ms_DataTableName, null, values);
        }
    }

    /**
     * Reconciles the running counters with the given list: entries with a null category, counter
     * or instance name, or an interval under 1 ms, are left out; counters not equal to any
     * remaining entry are removed; remaining entries not yet contained are added.
     */
    public void setCounters(List<CounterDefinition> counters) {
    	List<CounterDefinition> filteredCounters = new ArrayList<CounterDefinition>();
    	List<CounterDefinition> invalidCounters = new ArrayList<CounterDefinition>();
    	
        for (CounterDefinition counter : counters) {
            // For example, a QueryInterval of 0 ms is left out here, which also keeps a
            // non-positive period away from scheduleAtFixedRate.
            if (counter.CategoryName == null || counter.CounterName == null || counter.InstanceName == null || counter.QueryInterval.getMillis() < 1) {
            	invalidCounters.add(counter);
            } else {
	            CounterDefinition[] expanded = ExpandCounterDefinition(counter);
	            for (CounterDefinition expandedCounter : expanded) {
	                filteredCounters.add(expandedCounter);
	            }
            }
        }

        // Remove counters that are not in the new set and 
        // add counters that are not present
        List<CounterDefinition> remove = new ArrayList<CounterDefinition>();
        synchronized (this.mk_Counters) {
	        for (CounterBase counter : this.mk_Counters) {
	            boolean found = false;
	            for (CounterDefinition definition : filteredCounters) {
	                // Removal compares with CounterDefinition.equals, while the add step below
	                // checks ContainsCounter, which uses Matches.
	                if (counter.counterDefinition .equals(definition) == false) {
	                    continue;
	                }
	                found = true;
	                break;
	            }
	            if (found == false) {
	                remove.add(counter.counterDefinition);
	            }
	        }
	        // We are about to remove counters from a collection being iterated over so 
	        // we need to avoid this. We'll split the loop into two
	        for(Iterator<CounterDefinition> i = remove.iterator(); i.hasNext();) {
	            // RemoveCounter also deletes the matching definition rows and their samples, not
	            // only the running counter.
	            RemoveCounter(i.next());
	        }
	        remove.clear();
	        for (CounterDefinition counter : filteredCounters) {
	            if (ContainsCounter(counter)) {
	                continue;
	            }
	            try
	            {
	                AddCounter(counter);
	            } catch (Exception ex) {
	                // Nobody else handles this, so just log it
	                Log.w("SiteRemote Client", "Adding counter " + counter.CategoryName + "." + counter.CounterName + "." + counter.InstanceName + " failed with exception: " + ex.getMessage(), ex);
	                try {
	                    // Removing by definition drops any definition row AddCounter already
	                    // inserted for this entry before it failed.
	                    RemoveCounter(counter);
	                } catch (Throwable ex2) {
	                    Log.w("SiteRemote Client", "Failed to remove a counter " + counter.toString() + " with exception: " + ex.getMessage(), ex);
	                }
	            }
	        }
        }
    }

    /**
     * Recreates one counter per stored definition row; rows whose counter cannot be built are
     * removed together with their samples, and rows matching an already active counter are skipped
     * but kept.
     */
    private void LoadCounterDefinitions() {
        synchronized (mk_Counters) {
            Cursor cursor = readableDb.rawQuery("SELECT Idx, CategoryName, CounterName, InstanceName, QueryInterval FROM " + ms_DefinitionTableName, null);
            
            try
            {
                if (cursor.moveToFirst()) {
                    do {
                        long idx = cursor.getLong(0);
                        String categoryName = cursor.getString(1);
                        String counterName = cursor.getString(2);
                        String instanceName = cursor.getString(3);
                        // QueryInterval is stored in milliseconds, as AddCounter writes it.
                        Duration queryInterval = Duration.millis(cursor.getLong(4));

                        CounterDefinition cd = new CounterDefinition(idx, categoryName, counterName, instanceName, queryInterval);

                        if (ContainsCounter(cd)) {
                            Log.i("SiteRemote Client", "Skip PERF Counter: " + cd.toString());
                            continue;
                        }

                        // Immediate creation is used here because this runs inside the constructor
                        // on the calling thread.
                        if (InternalAddCounter(cd, true) == false) {
                            // The counter could not be created, so drop its entry
                            RemoveCounter(cd);
                            continue;
                        }

                        Log.i("SiteRemote Client", "Loaded PERF Counter: " + cd.toString());

                    } while (cursor.moveToNext());
                }
                
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Turns a definition into a WHERE clause; a null definition, or one with all names null and
     * interval -1, gives an empty string so the statement covers the whole table, otherwise each
     * non-null name and an interval other than -1 become AND-joined conditions.
     */
    private String BuildWhereClause(CounterDefinition counter) {
        String whereClause = "";
    
    	if (counter == null || (counter.CategoryName == null && counter.CounterName == null && counter.InstanceName == null && counter.QueryInterval.getMillis() == -1))
    		return whereClause;
    	
        StringBuilder whereClauseBuilder = new StringBuilder();

        // The leading space matters because callers append the clause directly after the table
        // name.
        whereClauseBuilder.append(" WHERE");

        boolean first = true;
        if (counter.CategoryName != null) {
            // Single quotes are doubled so a name such as O'Brien stays inside its SQL string
            // literal.
            whereClauseBuilder.append(" CategoryName = '").append(counter.CategoryName.replace("'", "''")).append('\'');
            first = false;
        }

        if (counter.CounterName != null) {
            if (first == false) {
                whereClauseBuilder.append(" AND");
            }
            whereClauseBuilder.append(" CounterName = '").append(counter.CounterName.replace("'", "''")).append('\'');
            first = false;
        }

        if (counter.InstanceName != null) {
            if (first == false) {
                whereClauseBuilder.append(" AND");
            }
            whereClauseBuilder.append(" InstanceName = '").append(counter.InstanceName.replace("'", "''")).append('\'');
            first = false;
        }

        if (counter.QueryInterval.getMillis() != -1) {
            if (first == false) {
                whereClauseBuilder.append(" AND");
            }
            // Example: category Network, counter RSSI, null instance and 5000 ms give " WHERE
            // CategoryName = 'Network' AND CounterName = 'RSSI' AND QueryInterval = 5000".
            whereClauseBuilder.append(" QueryInterval = ").append(counter.QueryInterval.getMillis());
        }
        whereClause = whereClauseBuilder.toString();
        
        return whereClause;
    }

    /**
     * Loads every stored sample of one counter in ascending time order; only definitions with a
     * stored row pass the check, since AUTOINCREMENT keys start at 1 and the -1 marker is
     * rejected.
     */
    private CounterData GetCounterDataInternal(CounterDefinition counter) {
        if (counter == null) {
            throw new IllegalArgumentException("counter is null");
        }
        if (counter.Idx <= 0) {
            throw new IllegalArgumentException("counter idx is not defined");
        }

        List<CounterSample> data = new ArrayList<CounterSample>();
        // Idx is a long, so it is formatted as a number and needs no quoting.
        String sql = String.format("SELECT TimeStamp, Value FROM %s WHERE Idx = %d ORDER BY TimeStamp ASC", ms_DataTableName, counter.Idx);
        synchronized (mk_Counters) {
            Cursor cursor = readableDb.rawQuery(sql, null);
            try
            {
                while (cursor.moveToNext()) {
                    DateTime timeStamp = new DateTime(cursor.getLong(0));
                    float value = cursor.getFloat(1);
                    data.add(new CounterSample(timeStamp, value));
                }            
            } finally {
                cursor.close();
            }
        }

        CounterSample[] samples = new CounterSample[data.size()];
        data.toArray(samples);

        return new CounterData(counter, samples);
    }

    /**
     * Looks up the stored Idx for a definition; a null instance name adds no instance condition,
     * only the first matching row is used, and when none matches it writes 0 and returns false.
     */
    private boolean TryGetIdx(CounterDefinition counter, Ref<Long> idx) {
    	boolean status = false;

        if (counter.CategoryName == null || counter.CounterName == null || counter.QueryInterval.getMillis() < 1) {
            throw new IllegalArgumentException("Cannot get idx for incomplete counter definition.");
        }

        String sql = "SELECT Idx FROM " + ms_DefinitionTableName + BuildWhereClause(counter);

        synchronized (mk_Counters) {
            Cursor cursor = readableDb.rawQuery(sql, null);
            try
        {
            if (!cursor.moveToFirst()) {
                idx.set(0l);
            } else {
                idx.set(cursor.getLong(0));
                status = true;
            }
        } finally {
            cursor.close();
        }
        }
        return status;
    }

    /**
     * Uses the same Matches test as CreateCounter, so a definition that passes here has a concrete
     * class there.
     */
    private boolean SupportedCounter(CounterDefinition counter) {
        boolean supported = false;
        for (CounterDefinition def : supportedCounters) {
            if (def.Matches(counter)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Creates the counter, schedules it at its interval, initializes it and adds it to
     * mk_Counters; returns false only when CreateCounter gives null, in which case nothing is
     * scheduled.
     */
    private boolean InternalAddCounter(CounterDefinition counter, boolean immediately) {
        synchronized (mk_Counters) {
            final CounterBase savedCounter = CreateCounter(counter, immediately);

            if (savedCounter == null) {
                return false;
            }
               
            // The scheduler thread only submits a task to the executor returned by i(), so a slow
            // nextValue does not hold up the scheduler's two threads.
            savedCounter.setEvent (new Runnable() {
                @Override
                public void run() {
                	((LanraRiaApplication)context.getApplicationContext()).i().submit(new Runnable(){
						@Override
						public void run() {
							QueryEventHandler(savedCounter);
						}});
                	
                }});

            long delay = savedCounter.counterDefinition.QueryInterval.getMillis();
            // Initial delay 0 means the first tick fires at once and can run before tryInitialize
            // below; with a 60000 ms interval, ticks come at 0, 60 s, 120 s and so on.
            scheduledTasks.put(savedCounter, scheduler.scheduleAtFixedRate(savedCounter.getEvent(), 0, delay, TimeUnit.MILLISECONDS));

            savedCounter.tryInitialize();
            
            mk_Counters.add(savedCounter);
            return true;
        }
    }

    /**
     * Stops one counter without touching the database: cancel(false) lets a tick already running
     * finish, purge removes the cancelled task from the scheduler's queue, and the counter is then
     * dropped and closed.
     */
    private void InternalRemoveCounter(CounterBase counter) {
        synchronized (mk_Counters) {

            ScheduledFuture<?> task = scheduledTasks.remove(counter);
            if (task != null) {
                task.cancel(false);
            }
            scheduler.purge();
            mk_Counters.remove(counter);
            counter.close();
        }
    }

    /**
     * Runs on the application's executor for each tick; a failed read is logged at verbose level
     * and a failed insert as a warning, so each tick stores at most one row.
     */
    final void QueryEventHandler(CounterBase counter) {            
        float value;
        try {
            value = counter.nextValue();
        } catch (Throwable e) {
            Log.v("SiteRemote Client", "PerformanceMonitor: Exception retrieving performance counter sample from counter " + counter.counterDefinition.CategoryName + "." + counter.counterDefinition.CounterName + "." + counter.counterDefinition.InstanceName + ". " + "Exception message: " + e.getMessage(), e);
            return;
        }

        try {
            AddSample(counter.counterDefinition.Idx, new DateTime(), value);
        } catch (Throwable e) {
            Log.w("SiteRemote Client", "PerformanceMonitor: Exception storing performance counter  from counter " + counter.counterDefinition.CategoryName + "." + counter.counterDefinition.CounterName + "." + counter.counterDefinition.InstanceName + ". " + "Exception message: " + e.getMessage(), e);
            return;
        }
    }

    /**
     * Stores each expanded definition, reads back its Idx and then creates the counter through the
     * handler; throws IllegalArgumentException for an empty or already monitored definition and
     * InternalError when the new row cannot be found.
     */
    public void AddCounter(CounterDefinition counter) {        
        if (CounterDefinition.isNullOrEmpty(counter)) {
            throw new IllegalArgumentException("Cannot add counter with incomplete definition.");
        }

        CounterDefinition[] expanded = ExpandCounterDefinition(counter);

        synchronized (mk_Counters) {
            for (CounterDefinition expandedCounter : expanded) {
                // Test if exactly same counter definition already exists
                if (ContainsCounter(expandedCounter)) {
                    throw new IllegalArgumentException("Exactly same counter definition already monitored.");
                }
                // An unsupported definition stops the loop before anything is stored for it.
                if (!SupportedCounter(expandedCounter)) {
                    Log.d("SiteRemote Client", "counter " + expandedCounter.toString() +  "not supported");
                    break;
                }
        
                ContentValues values = new ContentValues();
                values.put("CategoryName", expandedCounter.CategoryName);
                values.put("CounterName", expandedCounter.CounterName);
                values.put("InstanceName", expandedCounter.InstanceName);
                values.put("QueryInterval", expandedCounter.QueryInterval.getMillis());
                writableDb.insert(ms_DefinitionTableName, null, values);

                Log.i("SiteRemote Client", "Added PERFORMANCE Counter into DB: " + expandedCounter.toString());

                Ref<Long> idx = new Ref<Long>();
                // The lookup uses every field of the definition, including the interval, so it
                // finds the row inserted just above.
                if (!TryGetIdx(expandedCounter, idx)) {
                    throw new InternalError("Could not find idx of the just inserted counter.");
                }

                CounterDefinition countDef = new CounterDefinition(idx.get(), expandedCounter.CategoryName, expandedCounter.CounterName, expandedCounter.InstanceName, expandedCounter.QueryInterval);

                // Creation failure is only logged here; the definition row inserted above stays in
                // the table.
                if (InternalAddCounter(countDef, false)) {
                    Log.i("SiteRemote Client", "Added PERFORMANCE Counter: " + countDef.toString());
                } else {
                    Log.i("SiteRemote Client", "Could not add PERFORMANCE Counter: " + countDef.toString());
                }
            }
        }
    }

    /**
     * Returns a one-element array holding the given definition itself.
     */
    private static CounterDefinition[] ExpandCounterDefinition(CounterDefinition counter) {
        ArrayList<CounterDefinition> counters = new ArrayList<CounterDefinition>();
        
        // Expansion is not implemented for android counters, counters passed here are expected to be already expanded
        counters.add(counter);
        
        CounterDefinition[] ret = new CounterDefinition[counters.size()];
        counters.toArray(ret);
        return ret;
    }

    /**
     * An offset of 0 adds no time bound, so every sample row is deleted.
     */
    public void ClearCounterData() {
        ClearCounterData(null, new DateTime(0));
    }

    /**
     * Deletes the samples of all counters with timestamps at or before the offset.
     */
    public void ClearCounterData(DateTime offset) {
        ClearCounterData(null, offset);
    }

    public void ClearCounterData(CounterDefinition counter) {
        ClearCounterData(counter, new DateTime(0));
    }

    /**
     * Only Idx values of active counters are collected, so samples of stored definitions without a
     * running counter are left alone, and a definition matching no active counter deletes nothing.
     */
    public void ClearCounterData(CounterDefinition counter, DateTime offset) {
        StringBuilder whereClause = new StringBuilder();

        if (counter == null || (counter.CategoryName == null && counter.CounterName == null && counter.InstanceName == null && counter.QueryInterval.getMillis() == -1)) {
            whereClause.append("1 = 1");
        } else {
            // "*" as instance name is rewritten to a null instance before matching, the same
            // rewrite RemoveCounter, ContainsCounter and GetCounterData apply.
            if ("*".equals(counter.InstanceName)) {
                counter = new CounterDefinition(-1, counter.CategoryName, counter.CounterName, null, counter.QueryInterval);
            }

            List<Long> idxList = new ArrayList<Long>();

            synchronized (mk_Counters) {
                for (CounterBase mkCounter : mk_Counters) {
                    if (mkCounter.counterDefinition.Matches(counter)) {
                        idxList.add(mkCounter.counterDefinition.Idx);
                    }
                }
            }

            if (idxList.size() < 1) {
                return;
            }

            whereClause.append("Idx IN (");
            boolean first = true;
            for (long idx : idxList) {
                if (first) {
                    whereClause.append(idx);
                    first = false;
                } else {
                    whereClause.append(", ").append(idx);
                }
            }
            whereClause.append(")");
        }

        // Example: Idx 3 and 7 with offset 1000 give "Idx IN (3, 7) AND timestamp <= 1000"; SQLite
        // column names ignore case, so timestamp names the TimeStamp column.
        if (offset.getMillis() > 0) {
            whereClause.append(" AND timestamp <= ").append(offset.getMillis());
        }

        synchronized (mk_Counters) {
            writableDb.delete(ms_DataTableName, whereClause.toString(),null);
        }
    }

    /**
     * Deletes samples, definition rows and running counters for everything matching the definition
     * inside one transaction; a failure rolls back the database changes, but counters already
     * stopped are not restarted.
     */
    public void RemoveCounter(CounterDefinition counter) {
        
        if (counter.CategoryName == null) {
            throw new IllegalArgumentException("At least CategoryName has to be defined when removing counters.");
        }

        if ("*".equals(counter.InstanceName)) {
            counter = new CounterDefinition(-1, counter.CategoryName, counter.CounterName, null, counter.QueryInterval);
        }

        synchronized (mk_Counters) {
            writableDb.beginTransaction();
            try
            {
                String fullWhereClause = BuildWhereClause(counter);

                // Samples are cleared first because ClearCounterData finds Idx values through the
                // active counters, which are dropped from mk_Counters only further down; the
                // nested lock is fine because Java monitors are reentrant.
                ClearCounterData(counter);

                writableDb.execSQL("DELETE FROM " + ms_DefinitionTableName + fullWhereClause);

                List<CounterBase> deleteList = new ArrayList<CounterBase>();
                for (CounterBase mkCounter : mk_Counters) {
                    if (mkCounter.counterDefinition.Matches(counter)) {
                        deleteList.add(mkCounter);
                    }

                }
                for (CounterBase deleteMe : deleteList) {
                    InternalRemoveCounter(deleteMe);
                }

                writableDb.setTransactionSuccessful();
            } finally {
                writableDb.endTransaction();
            }
        }
        Log.i("SiteRemote Client", "Removed PERF Counter: " + counter.toString());

    }

    /**
     * Checks only the in-memory counters, not the definition table.
     */
    public boolean ContainsCounter(CounterDefinition counter) {
        if ("*".equals(counter.InstanceName)) {
            counter = new CounterDefinition(-1, counter.CategoryName, counter.CounterName, null, counter.QueryInterval);
        }
        synchronized (mk_Counters)
        {
            for (CounterBase mkCounter : mk_Counters)
            {
                if (mkCounter.counterDefinition.Matches(counter)) {
                    return true;
                }
            }
            return false;
        }
    }

    public CounterData[] GetCounterData() {
        return GetCounterData(null);
    }

    /**
     * A null argument becomes the all-wildcard definition, null names and interval -1, so every
     * active counter is matched; each match then needs an Idx above 0 or GetCounterDataInternal
     * throws.
     */
    public CounterData[] GetCounterData(CounterDefinition counter) {
        if (counter == null) {
            counter = new CounterDefinition(-1, null, null, null, Duration.millis(-1));
        }

        if ("*".equals(counter.InstanceName)) {
            counter = new CounterDefinition(-1, counter.CategoryName, counter.CounterName, null, counter.QueryInterval);
        }

        List<CounterData> data = new ArrayList<CounterData>();
        synchronized (mk_Counters) {
            for (CounterBase mkCounter : mk_Counters) {
                if (mkCounter.counterDefinition.Matches(counter)) {
                    data.add(GetCounterDataInternal(mkCounter.counterDefinition));
                }                   
            }
        }

        CounterData[] dataList = new CounterData[data.size()];
        data.toArray(dataList);

        return dataList;
    }
    
/**
 * Stops sampling, then deletes every row in both tables when the "SiteRemote" preferences hold no
 * "guid"; otherwise the data stays for the next start.
 */
public void close()
{
	CloseCounters();
	scheduler.shutdown();
	
	SharedPreferences prefs = context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
	
	if(!prefs.contains("guid"))
	{
		writableDb.delete(ms_DataTableName, null, null);
		writableDb.delete(ms_DefinitionTableName, null,  null);
	}
	
}

  /**
   * Version 1 creates both tables and onUpgrade does nothing; samples link to definitions only
   * through the Idx value, with no foreign key.
   */
  public class DbOpenHelper extends SQLiteOpenHelper {

      public DbOpenHelper(Context context) {
          super(context, "performence.db", null, 1);
      }

      @Override
      public void onCreate(SQLiteDatabase sqLiteDatabase) {
          // AUTOINCREMENT never reuses a key, so a sample row left behind cannot be attributed to
          // a later definition with the same Idx.
          sqLiteDatabase.execSQL("CREATE TABLE " + ms_DefinitionTableName + " (Idx INTEGER PRIMARY KEY AUTOINCREMENT, CategoryName TEXT NOT NULL, CounterName TEXT NOT NULL, InstanceName TEXT, QueryInterval INTEGER NOT NULL)");
          sqLiteDatabase.execSQL("CREATE TABLE " + ms_DataTableName + " (Idx INTEGER, TimeStamp bigint NOT NULL, Value FLOAT NOT NULL)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
      }
  }
  
  /**
   * Mutable holder that lets the creation Runnable in CreateCounter pass the counter back to the
   * waiting thread.
   */
  class CounterWrapper
  {
	  private CounterBase counter;

	public CounterBase getCounter() {
		return counter;
	}

	public void setCounter(CounterBase counter) {
		this.counter = counter;
	}
	  
  }
}
