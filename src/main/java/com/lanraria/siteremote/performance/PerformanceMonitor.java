/*
 * Keeps a set of live performance counters, stores their definitions and sampled values in a local
 * SQLite database, and samples each counter on a fixed-rate schedule. The constructor opens the
 * database and rebuilds counters from stored definitions. AddCounter and setCounters store new
 * definitions, read back the generated Idx, build the counter and schedule it. Each scheduled tick
 * hands the counter to the application's scheduled executor, where QueryEventHandler reads a value
 * and stores it as a row keyed by Idx. The mk_Counters list doubles as the lock for the
 * live-counter list, the scheduled-task map and most database access, and close stops everything
 * and may wipe both tables.
 */
package com.lanraria.siteremote.performance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;

import com.lanraria.core.ExecutorProvider;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.blackboard.Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class PerformanceMonitor
{
    /**
     * Table names; most queries below spell them out as literals, so renaming a table means
     * changing those strings as well.
     */
    private static final String ms_DataTableName = "tblCounterData";
    
    private static final String ms_DefinitionTableName = "tblCounterDefinition";
    
    private static Logger Log;
    
    /**
     * Templates of the counters this class can build; CreateCounter picks the implementation by
     * array position, so inserting or reordering entries changes which class is built for a
     * definition.
     */
    private static CounterDefinition[] supportedCounters;
    
    static
    {
        PerformanceMonitor.Log = Logger.getLogger("SiteRemote Client:PerformanceMonitor");
        PerformanceMonitor.supportedCounters = new CounterDefinition[] { new CounterDefinition(-1L, "Battery", "Level"), new CounterDefinition(-1L, "Power", "ChargeStatus"), new CounterDefinition(-1L, "System", "Uptime"), new CounterDefinition(-1L, "Network", "RSSI", "WiFi"), new CounterDefinition(-1L, "Network", "Connected", "WiFi"), new CounterDefinition(-1L, "Processor", "% Processor Time", "_Total"), new CounterDefinition(-1L, "Processor", "% Privileged Time", "_Total"), new CounterDefinition(-1L, "Memory", "Available Bytes"), new CounterDefinition(-1L, "Network Interface", "Bytes Sent/sec", "*"), new CounterDefinition(-1L, "Network Interface", "Bytes Received/sec", "*"), new CounterDefinition(-1L, "Network", "RSSI", "Phone"), new CounterDefinition(-1L, "Network", "Connected", "Phone"), new CounterDefinition(-1L, "Process", "% Processor Time", "LanraRia Android"), new CounterDefinition(-1L, "Process", "Working Set", "LanraRia Android") };
    }
    
    /**
     * Counters currently running; every public method also synchronizes on this list, and the lock
     * is reentrant, so internal calls may nest.
     */
    private List<CounterBase> mk_Counters;
    private Context context;
    /**
     * Both handles come from the same helper.
     */
    private SQLiteDatabase readableDb, writableDb;
    /**
     * Two threads that only fire the counters' periodic events; the sampling itself runs on the
     * application's executor.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Periodic future per live counter, kept so InternalRemoveCounter can cancel that counter's
     * schedule.
     */
    private final Map<CounterBase, ScheduledFuture<?>> scheduledTasks = new HashMap<CounterBase, ScheduledFuture<?>>();
    /**
     * Thread on which counters are built when CreateCounter is called asynchronously.
     */
    private Handler loopedHandler;
    
    /**
     * The context must be non-null; the Handler is stored as given and only used for asynchronous
     * counter creation. Opening the helper creates both tables on first run, and stored counters
     * are then loaded synchronously on the calling thread.
     */
    public PerformanceMonitor(final Context context, final Handler loopedHandler) {
        this.mk_Counters = new ArrayList<CounterBase>();
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        DbOpenHelper dbOpenHelper = new DbOpenHelper(context);
        writableDb = dbOpenHelper.getWritableDatabase();
        readableDb = dbOpenHelper.getWritableDatabase();
        this.context = context;
        scheduler = new ScheduledThreadPoolExecutor(2);
        this.loopedHandler = loopedHandler;
        // Runs last because it needs the database, scheduler and context already set.
        LoadCounterDefinitions();
    }
    
    /**
     * Stores one sample row with the time as epoch milliseconds, under the shared lock so inserts
     * never interleave with the reads and deletes elsewhere.
     */
    private void AddSample(final long idx, final DateTime timeStamp, final float value) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("Idx", idx);
        contentValues.put("TimeStamp", timeStamp.getMillis());
        contentValues.put("Value", value);
        synchronized (this.mk_Counters) {
            writableDb.insert("tblCounterData", null, contentValues);
        }
    }
    
    // Escapes single quotes so a value can be embedded in a SQL string literal.
    private static String EscapeSql(final String value) {
        return value.replace("'", "''");
    }
    
    /**
     * Returns "" for null or a fully open definition (all three names null and an interval of -1),
     * otherwise " WHERE" plus one ANDed condition per set field; a null field adds no condition,
     * so a null InstanceName matches every instance. The leading space lets callers append the
     * result straight after a table name. Example: Battery / Level / null / 60000 ms gives " WHERE
     * CategoryName = 'Battery' AND CounterName = 'Level' AND QueryInterval = 60000".
     */
    private String BuildWhereClause(final CounterDefinition counterDefinition) {
        if (counterDefinition == null || (counterDefinition.CategoryName == null && counterDefinition.CounterName == null
                && counterDefinition.InstanceName == null && counterDefinition.QueryInterval.getMillis() == -1L)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(" WHERE");
        boolean first = true;
        if (counterDefinition.CategoryName != null) {
            first = false;
            sb.append(" CategoryName = '");
            sb.append(EscapeSql(counterDefinition.CategoryName));
            sb.append('\'');
        }
        if (counterDefinition.CounterName != null) {
            if (!first) {
                sb.append(" AND");
            }
            first = false;
            sb.append(" CounterName = '");
            sb.append(EscapeSql(counterDefinition.CounterName));
            sb.append('\'');
        }
        if (counterDefinition.InstanceName != null) {
            if (!first) {
                sb.append(" AND");
            }
            first = false;
            sb.append(" InstanceName = '");
            sb.append(EscapeSql(counterDefinition.InstanceName));
            sb.append('\'');
        }
        // An interval of -1 marks it as unset; this is the last clause, so first is not updated.
        if (counterDefinition.QueryInterval.getMillis() != -1L) {
            if (!first) {
                sb.append(" AND");
            }
            sb.append(" QueryInterval = ");
            sb.append(counterDefinition.QueryInterval.getMillis());
        }
        return sb.toString();
    }
    
    /**
     * Closes every live counter and empties the list; scheduled futures stay in place here, and
     * close() shuts the scheduler down right after.
     */
    private void CloseCounters() {
        final Iterator<CounterBase> iterator = this.mk_Counters.iterator();
        while (iterator.hasNext()) {
            iterator.next().close();
        }
        this.mk_Counters.clear();
    }
    
    /**
     * Compares the definition against the templates in order and builds the first match; the
     * result is null when nothing matched, the constructor threw (logged below) or the Handler
     * refused the post. With synchron false the work runs on loopedHandler's thread while this
     * thread waits up to 10 seconds. After a timeout or interrupt, whatever the wrapper holds at
     * that moment is returned. The wrapper carries the counter out of the Runnable, which can only
     * capture final locals.
     */
    private CounterBase CreateCounter(final CounterDefinition definition, final boolean synchron) {
        final CounterWrapper counterWrapper = new CounterWrapper();
        final ManualResetEvent manualResetEvent = new ManualResetEvent(false);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (supportedCounters[0].Matches(definition)) {
                        counterWrapper.setCounter(new BatteryLevelCounter(context, definition));
                    }
                    else if (supportedCounters[1].Matches(definition)) {
                        counterWrapper.setCounter(new PowerStateCounter(context, definition));
                    }
                    else if (supportedCounters[2].Matches(definition)) {
                        counterWrapper.setCounter(new UptimeCounter(definition));
                    }
                    else if (supportedCounters[3].Matches(definition)) {
                        counterWrapper.setCounter(new WiFiRssiCounter(context, definition));
                    }
                    else if (supportedCounters[4].Matches(definition)) {
                        counterWrapper.setCounter(new WiFiConnectedCounter(context, definition));
                    }
                    else {
                        // Templates 5 and 6 are built only below Android O; from O onward such
                        // definitions can only match a later template and otherwise leave the
                        // wrapper empty.
                        final int sdkInt = Build.VERSION.SDK_INT;
                        if (sdkInt < Build.VERSION_CODES.O && supportedCounters[5].Matches(definition)) {
                            counterWrapper.setCounter(new TotalCpuTimeCounter(definition));
                        }
                        else if (sdkInt < Build.VERSION_CODES.O && supportedCounters[6].Matches(definition)) {
                            counterWrapper.setCounter(new SystemCpuTimeCounter(definition));
                        }
                        else if (supportedCounters[7].Matches(definition)) {
                            counterWrapper.setCounter(new AvailableMemoryCounter(context, definition));
                        }
                        else if (supportedCounters[8].Matches(definition)) {
                            counterWrapper.setCounter(new NetworkTxCounter(definition));
                        }
                        else if (supportedCounters[9].Matches(definition)) {
                            counterWrapper.setCounter(new NetworkRxCounter(definition));
                        }
                        else if (supportedCounters[10].Matches(definition)) {
                            counterWrapper.setCounter(new TelephonyRssiCounter(context, definition));
                        }
                        else if (supportedCounters[11].Matches(definition)) {
                            counterWrapper.setCounter(new TelephonyConnectedCounter(context, definition));
                        }
                        else if (supportedCounters[12].Matches(definition)) {
                            counterWrapper.setCounter(new ProcessCpuTimeCounter(definition));
                        }
                        else if (supportedCounters[13].Matches(definition)) {
                            counterWrapper.setCounter(new ProcessMemoryUsageCounter(context, definition));
                        }
                    }
                }
                catch (Exception ex) {
                    PerformanceMonitor.Log.warn("Failed to create a PERFORMANCE counter: " + definition.toString() + ". Exception: " + ex.getMessage(), ex);
                }
                finally {
                    // Set in finally so the waiting thread wakes even when construction throws.
                    manualResetEvent.set();
                }
            }
        };
        if (synchron) {
            runnable.run();
        }
        else {
            // A false return means the Handler's looper will not run the task, so no counter is
            // built.
            if (!loopedHandler.post(runnable)) {
                return null;
            }
            try {
                // A timeout or interrupt just ends the wait; the wrapper is read as it stands.
                manualResetEvent.awaitMillis(10000L);
            }
            catch (InterruptedException ex) {}
        }
        return counterWrapper.getCounter();
    }
    
    /**
     * Needs a positive Idx, which only definitions read back from the database carry. Returns
     * every stored sample of that Idx in ascending timestamp order, converting the stored
     * milliseconds back to DateTime; with no rows the array is empty.
     */
    private CounterData GetCounterDataInternal(final CounterDefinition counterDefinition) {
        if (counterDefinition == null) {
            throw new IllegalArgumentException("counter is null");
        }
        if (counterDefinition.Idx <= 0L) {
            throw new IllegalArgumentException("counter idx is not defined");
        }
        final ArrayList<CounterSample> list = new ArrayList<CounterSample>();
        final String format = String.format("SELECT TimeStamp, Value FROM %s WHERE Idx = %d ORDER BY TimeStamp ASC", "tblCounterData", counterDefinition.Idx);
        synchronized (this.mk_Counters) {
            final Cursor rawQuery = readableDb.rawQuery(format, null);
            try {
                while (rawQuery.moveToNext()) {
                    list.add(new CounterSample(new DateTime(rawQuery.getLong(0)), rawQuery.getFloat(1)));
                }
            }
            finally {
                rawQuery.close();
            }
        }
        final CounterSample[] array = new CounterSample[list.size()];
        list.toArray(array);
        return new CounterData(counterDefinition, array);
    }
    
    /**
     * Builds, schedules, initializes and registers one counter, all under the lock, and returns
     * false only when CreateCounter yields null. The counter's event does not sample on the
     * scheduler thread; it resubmits QueryEventHandler to the executor of the application context,
     * which is cast to ExecutorProvider.
     */
    private boolean InternalAddCounter(final CounterDefinition definition, final boolean synchron) {
        synchronized (this.mk_Counters) {
            final CounterBase wrapper = this.CreateCounter(definition, synchron);
            if (wrapper == null) {
                return false;
            }
            wrapper.setEvent(new Runnable() {
                @Override
                public void run() {
                    final CounterBase counterBase = wrapper;
                    ((ExecutorProvider)context.getApplicationContext()).getScheduledExecutor().submit(new Runnable() {
                        @Override
                        public void run() {
                            PerformanceMonitor.this.QueryEventHandler(counterBase);
                        }
                    });
                }
            });
            // Fires at once and then every QueryInterval milliseconds; scheduleAtFixedRate throws
            // IllegalArgumentException for a period of zero or less.
            scheduledTasks.put(wrapper, scheduler.scheduleAtFixedRate(wrapper.getEvent(), 0L, wrapper.counterDefinition.QueryInterval.getMillis(), TimeUnit.MILLISECONDS));
            wrapper.tryInitialize();
            this.mk_Counters.add(wrapper);
            return true;
        }
    }
    
    /**
     * cancel(false) stops further ticks without interrupting one in progress; the counter then
     * leaves the live list and is closed.
     */
    private void InternalRemoveCounter(final CounterBase counterBase) {
        synchronized (this.mk_Counters) {
            final ScheduledFuture<?> future = scheduledTasks.remove(counterBase);
            if (future != null) {
                future.cancel(false);
            }
            scheduler.remove(counterBase.event);
            this.mk_Counters.remove(counterBase);
            counterBase.close();
        }
    }
    
    /**
     * Rebuilds live counters from every stored definition row, creating each synchronously on the
     * calling thread. A row matching an already-live counter is skipped. A row whose counter
     * cannot be built is deleted through RemoveCounter, which also clears its data.
     */
    private void LoadCounterDefinitions() {
        synchronized (this.mk_Counters) {
            final String query = "SELECT Idx, CategoryName, CounterName, InstanceName, QueryInterval FROM tblCounterDefinition";
            final Cursor rawQuery = readableDb.rawQuery(query, null);
            try {
                if (rawQuery.moveToFirst()) {
                    do {
                        final long idx = rawQuery.getLong(0);
                        final String categoryName = rawQuery.getString(1);
                        final String counterName = rawQuery.getString(2);
                        final String instanceName = rawQuery.getString(3);
                        final long queryInterval = rawQuery.getLong(4);
                        final CounterDefinition counterDefinition = new CounterDefinition(idx, categoryName, counterName, instanceName, new Duration(queryInterval));
                        if (this.ContainsCounter(counterDefinition)) {
                            PerformanceMonitor.Log.info("Skip PERF Counter: " + counterDefinition.toString());
                        }
                        else if (!this.InternalAddCounter(counterDefinition, true)) {
                            this.RemoveCounter(counterDefinition);
                        }
                        else {
                            PerformanceMonitor.Log.info("Loaded PERF Counter: " + counterDefinition.toString());
                        }
                    } while (rawQuery.moveToNext());
                }
            }
            finally {
                rawQuery.close();
            }
        }
    }
    
    /**
     * Runs on the application executor for each tick. A failing read is logged at trace level and
     * stores nothing; a failing insert is logged at warn level. The stored timestamp is the moment
     * of storing, not the scheduled time.
     */
    private void QueryEventHandler(final CounterBase counterBase) {
        float nextValue;
        try {
            nextValue = counterBase.nextValue();
        }
        catch (Throwable t) {
            PerformanceMonitor.Log.trace("Exception retrieving performance counter sample from counter " + counterBase.counterDefinition.CategoryName + "." + counterBase.counterDefinition.CounterName + "." + counterBase.counterDefinition.InstanceName + ". Exception message: " + t.getMessage(), t);
            return;
        }
        try {
            this.AddSample(counterBase.counterDefinition.Idx, new DateTime(), nextValue);
        }
        catch (Throwable t) {
            PerformanceMonitor.Log.warn("Exception storing performance counter " + counterBase.counterDefinition.CategoryName + "." + counterBase.counterDefinition.CounterName + "." + counterBase.counterDefinition.InstanceName + ". Exception message: " + t.getMessage(), t);
        }
    }
    
    /**
     * True when any template matches; the Android O check in CreateCounter is not applied here, so
     * from O onward the CPU templates pass this test yet CreateCounter returns null for them.
     */
    private boolean SupportedCounter(final CounterDefinition counterDefinition) {
        final CounterDefinition[] supportedCounters = PerformanceMonitor.supportedCounters;
        for (int length = supportedCounters.length, i = 0; i < length; ++i) {
            if (supportedCounters[i].Matches(counterDefinition)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Needs CategoryName, CounterName and an interval of at least 1 ms. It takes the first Idx
     * SQLite returns for the generated clause, with no ORDER BY, and on no row sets ref to 0 and
     * returns false.
     */
    private boolean TryGetIdx(final CounterDefinition counterDefinition, final Ref<Long> ref) {
        if (counterDefinition.CategoryName == null || counterDefinition.CounterName == null
                || counterDefinition.QueryInterval.getMillis() < 1L) {
            throw new IllegalArgumentException("Cannot get idx for incomplete counter definition.");
        }
        final String query = "SELECT Idx FROM tblCounterDefinition" + this.BuildWhereClause(counterDefinition);
        synchronized (this.mk_Counters) {
            final Cursor rawQuery = readableDb.rawQuery(query, null);
            try {
                if (!rawQuery.moveToFirst()) {
                    ref.set(0L);
                    return false;
                }
                ref.set(rawQuery.getLong(0));
            }
            finally {
                rawQuery.close();
            }
            return true;
        }
    }
    
    /**
     * Stores each expanded definition, reads back its autoincrement Idx and builds the counter
     * asynchronously on loopedHandler's thread. The lock is held throughout, including
     * CreateCounter's wait of up to 10 seconds. A definition already live throws
     * IllegalArgumentException; an unsupported one is logged and the method returns without
     * storing it. If the counter cannot be built, the stored row stays and only a log line records
     * it.
     */
    public void AddCounter(final CounterDefinition counterDefinition) {
        if (CounterDefinition.isNullOrEmpty(counterDefinition)) {
            throw new IllegalArgumentException("Cannot add counter with incomplete definition.");
        }
        final CounterDefinition[] expandCounterDefinition = ExpandCounterDefinition(counterDefinition);
        synchronized (this.mk_Counters) {
            final CounterDefinition[] array = expandCounterDefinition;
            for (int length = array.length, i = 0; i < length; ++i) {
                final CounterDefinition definition = array[i];
                if (this.ContainsCounter(definition)) {
                    throw new IllegalArgumentException("Exactly same counter definition already monitored.");
                }
                if (!this.SupportedCounter(definition)) {
                    PerformanceMonitor.Log.debug("Counter " + definition.toString() + "not supported");
                    return;
                }
                final ContentValues contentValues = new ContentValues();
                contentValues.put("CategoryName", definition.CategoryName);
                contentValues.put("CounterName", definition.CounterName);
                contentValues.put("InstanceName", definition.InstanceName);
                contentValues.put("QueryInterval", definition.QueryInterval.getMillis());
                writableDb.insert("tblCounterDefinition", null, contentValues);
                PerformanceMonitor.Log.info("Added PERFORMANCE Counter into DB: " + definition.toString());
                final Ref<Long> ref = new Ref<Long>();
                // Insert and lookup run under the same lock, so other calls on this object cannot
                // insert between them.
                if (!this.TryGetIdx(definition, ref)) {
                    throw new InternalError("Could not find idx of the just inserted counter.");
                }
                // Rebuilt with the stored Idx, which sample rows and later lookups use as their
                // key.
                final CounterDefinition indexedDefinition = new CounterDefinition(ref.get().longValue(), definition.CategoryName, definition.CounterName, definition.InstanceName, definition.QueryInterval);
                if (this.InternalAddCounter(indexedDefinition, false)) {
                    PerformanceMonitor.Log.info("Added PERFORMANCE Counter: " + indexedDefinition.toString());
                }
                else {
                    PerformanceMonitor.Log.info("Could not add PERFORMANCE Counter: " + indexedDefinition.toString());
                }
            }
        }
    }
    
    /**
     * A DateTime at epoch 0 means no time limit, because the overload only applies a cutoff above
     * 0.
     */
    public void ClearCounterData() {
        this.ClearCounterData(null, new DateTime(0L));
    }
    
    public void ClearCounterData(final CounterDefinition counterDefinition) {
        this.ClearCounterData(counterDefinition, new DateTime(0L));
    }
    
    /**
     * With a definition, rows are deleted for the Idx values of the live counters whose definition
     * Matches it; when none match, nothing is deleted. Without a definition, or with a fully open
     * one, the base clause is "1 = 1" so the optional time cutoff can always be added with " AND".
     * A cutoff keeps only rows newer than it. Example: live Idx 3 and 7 match and the cutoff is
     * 5000 ms, giving "Idx IN (3, 7) AND timestamp <= 5000"; SQLite column names ignore case, so
     * this hits TimeStamp.
     */
    public void ClearCounterData(CounterDefinition counterDefinition, final DateTime dateTime) {
        final StringBuilder sb = new StringBuilder();
        if (counterDefinition != null && (counterDefinition.CategoryName != null || counterDefinition.CounterName != null
                || counterDefinition.InstanceName != null || counterDefinition.QueryInterval.getMillis() != -1L)) {
            // An InstanceName of "*" is rewritten as the same definition with a null instance and
            // Idx -1 before matching.
            if (counterDefinition.InstanceName == "*") {
                counterDefinition = new CounterDefinition(-1L, counterDefinition.CategoryName, counterDefinition.CounterName, null, counterDefinition.QueryInterval);
            }
            final ArrayList<Long> list = new ArrayList<Long>();
            synchronized (this.mk_Counters) {
                for (final CounterBase counterBase : this.mk_Counters) {
                    if (counterBase.counterDefinition.Matches(counterDefinition)) {
                        list.add(counterBase.counterDefinition.Idx);
                    }
                }
            }
            if (list.size() < 1) {
                return;
            }
            sb.append("Idx IN (");
            final Iterator<Long> iterator = list.iterator();
            boolean first = true;
            while (iterator.hasNext()) {
                final long longValue = iterator.next();
                if (first) {
                    sb.append(longValue);
                    first = false;
                }
                else {
                    sb.append(", ");
                    sb.append(longValue);
                }
            }
            sb.append(")");
        }
        else {
            sb.append("1 = 1");
        }
        if (dateTime.getMillis() > 0L) {
            sb.append(" AND timestamp <= ");
            sb.append(dateTime.getMillis());
        }
        synchronized (this.mk_Counters) {
            writableDb.delete("tblCounterData", sb.toString(), null);
        }
    }

    public void ClearCounterData(final DateTime dateTime) {
        this.ClearCounterData(null, dateTime);
    }
    
    /**
     * Looks only at live counters in memory, not at stored definition rows; "*" as the instance is
     * rewritten to null first, as in ClearCounterData.
     */
    public boolean ContainsCounter(CounterDefinition counterDefinition) {
        if (counterDefinition.InstanceName == "*") {
            counterDefinition = new CounterDefinition(-1L, counterDefinition.CategoryName, counterDefinition.CounterName, null, counterDefinition.QueryInterval);
        }
        synchronized (this.mk_Counters) {
            final Iterator<CounterBase> iterator = this.mk_Counters.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().counterDefinition.Matches(counterDefinition)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public CounterData[] GetCounterData() {
        return this.GetCounterData(null);
    }
    
    /**
     * A null argument becomes a fully open definition (names null, interval -1). One CounterData
     * is returned per matching live counter, each with all of its stored samples; stored
     * definitions without a live counter are not reported.
     */
    public CounterData[] GetCounterData(CounterDefinition counterDefinition) {
        if (counterDefinition == null) {
            counterDefinition = new CounterDefinition(-1L, null, null, null, new Duration(-1L));
        }
        if (counterDefinition.InstanceName == "*") {
            counterDefinition = new CounterDefinition(-1L, counterDefinition.CategoryName, counterDefinition.CounterName, null, counterDefinition.QueryInterval);
        }
        final List<CounterData> list = new ArrayList<CounterData>();
        synchronized (this.mk_Counters) {
            for (final CounterBase counterBase : this.mk_Counters) {
                if (counterBase.counterDefinition.Matches(counterDefinition)) {
                    list.add(this.GetCounterDataInternal(counterBase.counterDefinition));
                }
            }
        }
        final CounterData[] array = new CounterData[list.size()];
        list.toArray(array);
        return array;
    }
    
    /**
     * Needs at least CategoryName. In one transaction it clears the samples of matching live
     * counters, deletes every definition row the generated clause selects, and stops and closes
     * matching live counters. The row delete follows BuildWhereClause, where null fields add no
     * condition, so Network / null / null / -1 deletes every row whose CategoryName is Network,
     * even when no live counter matches.
     */
    public void RemoveCounter(final CounterDefinition counterDefinition) {
        final String categoryName = counterDefinition.CategoryName;
        if (categoryName == null) {
            throw new IllegalArgumentException("At least CategoryName has to be defined when removing counters.");
        }
        CounterDefinition matchDefinition;
        if (counterDefinition.InstanceName == "*") {
            matchDefinition = new CounterDefinition(-1L, categoryName, counterDefinition.CounterName, null, counterDefinition.QueryInterval);
        }
        else {
            matchDefinition = counterDefinition;
        }
        synchronized (this.mk_Counters) {
            writableDb.beginTransaction();
            try {
                final String whereClause = this.BuildWhereClause(matchDefinition);
                // Runs inside the transaction, so the sample delete commits or rolls back together
                // with the definition delete.
                this.ClearCounterData(matchDefinition);
                writableDb.execSQL("DELETE FROM tblCounterDefinition" + whereClause);
                final ArrayList<CounterBase> list = new ArrayList<CounterBase>();
                for (final CounterBase counterBase : this.mk_Counters) {
                    if (counterBase.counterDefinition.Matches(matchDefinition)) {
                        list.add(counterBase);
                    }
                }
                for (final CounterBase counterBase : list) {
                    this.InternalRemoveCounter(counterBase);
                }
                writableDb.setTransactionSuccessful();
            }
            finally {
                writableDb.endTransaction();
            }
        }
        PerformanceMonitor.Log.info("Removed PERF Counter: " + matchDefinition.toString());
    }
    
    /**
     * Stops the counters, then the scheduler; by default ScheduledThreadPoolExecutor drops
     * periodic tasks on shutdown. When the "SiteRemote" preferences hold no "guid" entry, all
     * stored definitions and samples are deleted as well.
     */
    public void close() {
        this.CloseCounters();
        this.scheduler.shutdown();
        if (!this.context.getSharedPreferences("SiteRemote", 0).contains("guid")) {
            this.writableDb.delete("tblCounterData", null, null);
            this.writableDb.delete("tblCounterDefinition", null, null);
        }
    }
    
    /**
     * Returns a one-element array holding the given definition; callers loop over the result.
     */
    private static CounterDefinition[] ExpandCounterDefinition(final CounterDefinition counterDefinition) {
        return new CounterDefinition[] { counterDefinition };
    }
    
    /**
     * Reconciles the live counters with the given list. An entry counts only when all three names
     * are set and its interval is at least 1 ms. Live counters equal to no such entry are removed,
     * then each valid entry not yet live is added. Duplicate entries add one counter, because the
     * second finds the first live. A failed add is logged and its partly stored definition
     * removed.
     */
    public void setCounters(final List<CounterDefinition> list) {
        final ArrayList<CounterDefinition> validDefinitions = new ArrayList<CounterDefinition>();
        final ArrayList<CounterDefinition> invalidDefinitions = new ArrayList<CounterDefinition>();
        for (final CounterDefinition counterDefinition : list) {
            if (counterDefinition.CategoryName != null && counterDefinition.CounterName != null
                    && counterDefinition.InstanceName != null && counterDefinition.QueryInterval.getMillis() >= 1L) {
                final CounterDefinition[] expandCounterDefinition = ExpandCounterDefinition(counterDefinition);
                for (int length = expandCounterDefinition.length, i = 0; i < length; ++i) {
                    validDefinitions.add(expandCounterDefinition[i]);
                }
                continue;
            }
            invalidDefinitions.add(counterDefinition);
        }
        final List<CounterBase> countersToRemove = new ArrayList<>();
        synchronized (this.mk_Counters) {
            for (final CounterBase counterBase : this.mk_Counters) {
                boolean found = false;
                final Iterator<CounterDefinition> iterator = validDefinitions.iterator();
                while (iterator.hasNext()) {
                    // Compared with equals here, whereas ContainsCounter and RemoveCounter use
                    // Matches.
                    if (counterBase.counterDefinition.equals(iterator.next())) {
                        found = true;
                    }
                }
                if (!found) {
                    countersToRemove.add(counterBase);
                }
            }
            // Removal happens after the scan because RemoveCounter modifies mk_Counters, which the
            // loop above iterates.
            for (final CounterBase counterBase : countersToRemove) {
                this.RemoveCounter(counterBase.counterDefinition);
            }
            for (final CounterDefinition definition : validDefinitions) {
                if (!this.ContainsCounter(definition)) {
                    try {
                        this.AddCounter(definition);
                    }
                    catch (Exception ex) {
                        PerformanceMonitor.Log.warn("Adding counter " + definition.CategoryName + "." + definition.CounterName + "." + definition.InstanceName + " failed with exception: " + ex.getMessage(), ex);
                        try {
                            this.RemoveCounter(definition);
                        }
                        catch (Throwable t) {
                            PerformanceMonitor.Log.warn("Failed to remove a counter " + definition.toString() + " with exception: " + ex.getMessage(), ex);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Schema version 1: onCreate builds both tables on first open and onUpgrade does nothing.
     * tblCounterData rows refer to a definition only by the Idx value, with no foreign key.
     */
    public class DbOpenHelper extends SQLiteOpenHelper
    {
        public DbOpenHelper(final Context context) {
            super(context, "performence.db", null, 1);
        }
        
        @Override
        public void onCreate(final SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("CREATE TABLE tblCounterDefinition (Idx INTEGER PRIMARY KEY AUTOINCREMENT, CategoryName TEXT NOT NULL, CounterName TEXT NOT NULL, InstanceName TEXT, QueryInterval INTEGER NOT NULL)");
            sqLiteDatabase.execSQL("CREATE TABLE tblCounterData (Idx INTEGER, TimeStamp bigint NOT NULL, Value FLOAT NOT NULL)");
        }
        
        @Override
        public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        }
    }
    
    /**
     * Mutable holder through which CreateCounter's Runnable passes the built counter back to the
     * waiting thread.
     */
    private class CounterWrapper
    {
        private CounterBase counter;
        
        public CounterBase getCounter() {
            return this.counter;
        }
        
        public void setCounter(final CounterBase counter) {
            this.counter = counter;
        }
    }
}
