/*
 * Collects events from any thread into a concurrent queue and, on one worker thread, merges equal
 * events and writes them in a single transaction to a temporary SQLite table. When that write
 * fails, or earlier events are already held in memory, they go to an in-memory fallback buffer
 * instead. The public query, remove and delete methods only post messages to the worker, and
 * handleMessage does the work there, answering through the listener passed in. Removing temporary
 * events deletes their rows and updates or inserts matching rows in a permanent table inside one
 * transaction. Compiled statements are cached per statement kind and dropped whenever the
 * connection closes: after five idle minutes, on stop, on clear, or when the worker thread
 * crashes.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.events.EventsDatabase;
import lanrabex.events.EventsSorter;
import lanrabex.permissions.EventPropertiesConverter;
import lanrabex.session.Logger;
import lanrabex.worker.ThreadWorker;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;

/**
 * Serves two roles: the EventsDatabase methods called by clients, which only enqueue work, and the
 * MessageHandler side, which runs that work. Every database access in this class is reached from
 * handleMessage, which moves itself onto the worker thread before touching the database.
 */
public class EventsDbStorage implements MessageHandler, EventsDatabase {

    private static final String TAG = "EventStorage";

    /**
     * Upper bound on rows kept in the permanent table; the first size check after a removal
     * deletes rows beyond this count.
     */
    private static final int EVENTS_COLLECT_LIMIT = 1000;
    /**
     * Delay in milliseconds between the last collected event and the flush of the pending queue.
     */
    private static final long COLLECT_INTERVAL = 500;
    /**
     * Idle time after the last handled message before the connection is closed.
     */
    private static final long CONNECTION_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    @NonNull
    public final Context context;
    @NonNull
    public final CoreState logConfig;
    @NonNull
    public final MessageDispatcher messageBus;
    @NonNull
    public final SQLiteOpenHelper dbHelper;
    @NonNull
    public final ThreadWorker worker;

    /**
     * Written by collectEvent and collectEventBatch on caller threads and drained only by
     * flushPendingEvents; the concurrent queue lets both sides run without a lock.
     */
    @NonNull
    public final ConcurrentLinkedQueue<Event> pendingEvents = new ConcurrentLinkedQueue<>();
    /**
     * Holds events whose database write failed, keyed by event equality so that repeats merge into
     * one entry. While it is non-empty, new events also go here, and queries append from it after
     * the database rows.
     */
    public final EventsSorter fallbackBuffer = new EventsSorter();
    /**
     * One slot per EventDbHelper.Statement constant, indexed by ordinal; a null slot means the
     * statement is not compiled yet for the current connection.
     */
    @NonNull
    public final SQLiteStatement[] cachedStatements = new SQLiteStatement[EventDbHelper.Statement.values().length];
    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;

    /**
     * Set after the first successful trim of the permanent table, so the count query and trim run
     * at most once per instance unless they fail.
     */
    public boolean sizeChecked = false;

    @Inject
    public EventsDbStorage(@NonNull Context context,
                    @NonNull SQLiteOpenHelper dbHelper,
                    @NonNull Thread.UncaughtExceptionHandler defaultHandler,
                    @NonNull final CoreState logConfig,
                    @NonNull MessageDispatcher messageBus,
                    @NonNull Lazy<NotifyApiSettings> apiSettings) {
        this.context = context;
        this.logConfig = logConfig;
        this.messageBus = messageBus;
        this.apiSettings = apiSettings;
        this.dbHelper = dbHelper;
        // The worker gets this object as its handler and a CrashHandler wrapping the default one,
        // so a crash on the worker first tries to close the database.
        worker = new ThreadWorker("lanrabex_event_storage_worker", this, new CrashHandler(defaultHandler));
    }

    /**
     * Builds an Event from a raw value. Aggregated events, null values and strings pass straight
     * to Event.create. Integer and Long values of non-aggregated events become numeric events.
     * Arrays of int, long or String are turned into text before Event.create; any other object is
     * passed to Event.create unchanged.
     */
    @NonNull
    public final Event createEvent(@NonNull String key, @Nullable Object value, @Nullable Map<String, String> properties,
                              @NonNull String sessionId, @Nullable String metadata, int flags, long timestamp) {
        Event event;
        Long longValue = null;
        if (value != null && !Event.isAggregated(flags)) {
            if (value instanceof String) {
                event = Event.create(key, value, properties, sessionId, metadata, flags, timestamp);
            } else {
                // An Integer is widened to long, so 42 and 42L produce the same numeric event; any
                // other type leaves longValue null and falls to the array and object handling
                // below.
                if (value instanceof Long) {
                    longValue = (Long) value;
                } else if (value instanceof Integer) {
                    longValue = ((Integer) value).longValue();
                }
                if (longValue != null) {
                    if (Event.isAggregated(flags)) {
                        event = Event.create(key, longValue, properties, sessionId, metadata, flags, timestamp);
                    } else {
                        // A single numeric sample starts with count 1 and sum, max and min all set
                        // to the value, for example 7 gives sum 7, max 7, min 7, and no string
                        // value.
                        event = Event.obtain();
                        event.assign(key, null, EventPropertiesConverter.toEventProperties(properties), longValue, longValue, longValue,
                                flags, timestamp, 1, sessionId, metadata, null, false);
                    }
                } else {
                    Class<?> objectClass = value.getClass();
                    // Only int[], long[] and String[] are converted, with Arrays.toString, so new
                    // int[]{1, 2} becomes the text "[1, 2]"; arrays of other component types are
                    // passed on as they are.
                    if (objectClass.isArray()) {
                        Class<?> componentClass = objectClass.getComponentType();
                        if (componentClass == int.class) {
                            value = Arrays.toString((int[]) value);
                        } else if (componentClass == long.class) {
                            value = Arrays.toString((long[]) value);
                        } else if (componentClass == String.class) {
                            value = Arrays.toString((String[]) value);
                        }
                    }
                    event = Event.create(key, value, properties, sessionId, metadata, flags, timestamp);
                }
            }
        } else {
            event = Event.create(key, value, properties, sessionId, metadata, flags, timestamp);
        }
        return event;
    }

    /**
     * Drains the pending queue on the worker, merges equal events, and stores them in the temp
     * table or, on failure or while the fallback buffer is in use, in memory. It always posts
     * EVENT_STORAGE_EVENTS_COLLECTED unless the queue was empty, in which case it returns without
     * posting.
     */
    public final void flushPendingEvents() {
        Event event = pendingEvents.poll();
        if (event == null) {
            return;
        }
        // Equal events collapse into the first one seen: later duplicates are joined into it and
        // recycled at once, so each distinct event is written as one row.
        HashMap<Event, Event> eventsMap = new HashMap<>();
        while (event != null) {
            Event storedEvent = eventsMap.get(event);
            if (storedEvent == null) {
                eventsMap.put(event, event);
            } else {
                storedEvent.join(event);
                Event.recycle(event, null);
            }
            event = pendingEvents.poll();
        }
        Logger.logVerboseFormat(TAG, "collect events (count = %d)", eventsMap.size());
        int eventsCount = 0;
        // Once anything sits in the fallback buffer, new events skip the database and join the
        // buffer, so the buffer keeps receiving events rather than the two stores splitting them.
        if (fallbackBuffer.eventsById.isEmpty()) {
            long queryStartTime = System.nanoTime();
            SQLiteDatabase db = null;
            Exception exception = null;
            try {
                db = dbHelper.getWritableDatabase();
                // All rows of one flush go into one transaction, so either every merged event
                // reaches the temp table or none does.
                db.beginTransaction();
                for (Event insertedEvent : eventsMap.values()) {
                    eventsCount += insertedEvent.count;
                    if (logConfig.enabled) {
                        if (Event.isAggregated(insertedEvent.flags)) {
                            Logger.logVerboseFormat(TAG, "collect property: %s", insertedEvent);
                        } else {
                            Logger.logVerboseFormat(TAG, "collect event: %s", insertedEvent);
                        }
                    }
                    insertTempEvent(db, insertedEvent);
                }
                // Without this mark, endTransaction in the finally block rolls the inserts back,
                // which is what happens on any exception before this line.
                db.setTransactionSuccessful();
                logQueryTime("insert temp events", queryStartTime);
            } catch (SQLException e) {
                exception = e;
            } catch (Throwable e) {
                exception = new Exception(e);
            } finally {
                // getWritableDatabase may throw before db is assigned, so db is checked; an error
                // while ending the transaction replaces any earlier exception.
                if (db != null) {
                    try {
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                    } catch (SQLException e) {
                        exception = e;
                    }
                }
            }
            // Events are recycled only after a committed write; on failure the same objects are
            // kept and moved into the fallback buffer.
            if (exception == null) {
                Event.recycle(null, eventsMap.values());
            } else {
                Logger.logError(TAG, "Failed to collect events", exception);
                // A corrupt or unopenable file is deleted so that the next access can start from
                // an empty database, while this batch is kept in memory.
                if (exception instanceof SQLiteDatabaseCorruptException ||
                    exception instanceof SQLiteCantOpenDatabaseException) {
                    deleteDatabase();
                }
                // The returned count replaces the partial sum built during the failed transaction,
                // since every merged event is counted again by storeInMemory.
                eventsCount = storeInMemory(eventsMap);
            }
            // db is null here if the connection could not be opened, in which case the trace does
            // nothing.
            logTempDbContents(db);
        } else {
            eventsCount = storeInMemory(eventsMap);
        }
        // The posted number is the sum of the count fields of the merged events, not the number of
        // distinct events; three merged events with counts 1, 2 and 1 report 4.
        final Message message = MessageHelper.createMessage(MessageType.EVENT_STORAGE_EVENTS_COLLECTED, eventsCount);
        messageBus.post(message);
    }

    /**
     * Merges each event into the fallback buffer, joining it into an equal entry already there or
     * adding it as a new entry, and returns the summed counts. Events read back from the database
     * carry temp ids and are rejected, because the buffer holds only events that never reached a
     * table.
     */
    public final int storeInMemory(@NonNull Map<Event, Event> eventsMap) {
        int eventsCount = 0;
        for (Event insertedEvent : eventsMap.values()) {
            eventsCount += insertedEvent.count;
            if (insertedEvent.tempIds != null && insertedEvent.tempIds.size() > 0) {
                throw new IllegalStateException("Can't insert events from the storage");
            }
            Event storedEvent = fallbackBuffer.eventsById.get(insertedEvent);
            if (storedEvent != null) {
                storedEvent.join(insertedEvent);
            } else {
                fallbackBuffer.eventsById.put(insertedEvent, insertedEvent);
            }
        }
        Logger.logDebugFormat(TAG, "In memory events count: %d, collected count: %d",
                fallbackBuffer.eventsById.size(), eventsMap.size());
        return eventsCount;
    }

    /**
     * Writes one row to the temp table through the cached insert statement; parameters are bound
     * by position in the order of EventDbHelper.insertTempEvent.
     */
    public final void insertTempEvent(@NonNull SQLiteDatabase db, @NonNull Event insertedEvent) {
        SQLiteStatement statement = getCachedStatement(db, EventDbHelper.Statement.INSERT_TEMP_EVENT_STATEMENT);
        statement.bindString(1, insertedEvent.sessionId);
        statement.bindString(2, insertedEvent.key);
        if (insertedEvent.getValueString() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, insertedEvent.getValueString());
        }
        if (insertedEvent.sumValue == null) {
            statement.bindNull(4);
        } else {
            statement.bindLong(4, insertedEvent.sumValue);
        }
        if (insertedEvent.maxValue == null) {
            statement.bindNull(5);
        } else {
            statement.bindLong(5, insertedEvent.maxValue);
        }
        if (insertedEvent.minValue == null) {
            statement.bindNull(6);
        } else {
            statement.bindLong(6, insertedEvent.minValue);
        }
        statement.bindLong(7, insertedEvent.timestamp);
        statement.bindLong(8, insertedEvent.count);
        // bit 8 marks an event that carries properties
        statement.bindLong(9, (insertedEvent.properties != null && !insertedEvent.properties.isEmpty() ? 8 : 0) | insertedEvent.flags);
        // When metadata is null, parameter 10 is left unbound; getCachedStatement clears all
        // bindings first, so it goes in as NULL.
        if (insertedEvent.metadata != null) {
            statement.bindString(10, insertedEvent.metadata);
        }
        statement.execute();
    }

    /**
     * Measures elapsed wall time only while logging is enabled; the nanosecond difference is
     * truncated to whole milliseconds, so a 1.9 ms query logs as 1.
     */
    public final void logQueryTime(String text, long queryStartTime) {
        if (logConfig.enabled) {
            long queryTimeMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queryStartTime);
            Logger.logDebugFormat(TAG, "query [%s] time: %d", text, queryTimeMillis);
        }
    }

    /**
     * Copies removed temp events into the permanent table inside the caller's transaction: each
     * event first tries a property update, then a count update, and is inserted only if neither
     * changed a row. A full disk wipes all perm rows; any other exception propagates to the caller
     * and rolls the whole removal back.
     */
    public final void insertPermEvents(@NonNull SQLiteDatabase db, @NonNull List<Event> permEvents) {
        long totalQueryTime = 0L;
        int insertCount = 0;
        int updateCount = 0;
        int skipCount = 0;
        try {
            for (Event permEvent : permEvents) {
                // Nothing is saved while the notify_save_events feature is off, and events whose
                // flags mark them permanent are skipped; the feature is read through the Lazy for
                // every event.
                if (!apiSettings.get().isFeatureEnabled("notify_save_events") ||
                        Event.isPermanent(permEvent.flags)) {
                    skipCount ++;
                    continue;
                }
                long queryTime = System.nanoTime();
                // Short-circuit order matters: updatePermEvent runs only when updatePermProperty
                // reports no match, so an aggregated property is never also counted as an event.
                if (updatePermProperty(db, permEvent) || updatePermEvent(db, permEvent)) {
                    updateCount ++;
                } else {
                    insertPermEvent(db, permEvent);
                    insertCount ++;
                }
                totalQueryTime += System.nanoTime() - queryTime;
            }
            logInsertStatistics(insertCount, updateCount, skipCount, totalQueryTime);
        } catch (SQLiteFullException e) {
            Logger.logErrorMessage(TAG, "Failed to insert perm events");
            deletePermEvents(db);
        }
    }

    /**
     * Deletes every row of the permanent table and logs how many went; a null database is a no-op,
     * and only SQLiteFullException is caught here.
     */
    public final void deletePermEvents(@Nullable SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            SQLiteStatement statement = db.compileStatement(EventDbHelper.deleteAllPermEvents);
            int deletedCount = statement.executeUpdateDelete();
            Logger.logDebugFormat(TAG, "All %d perm events deleted", deletedCount);
        } catch (SQLiteFullException e) {
            Logger.logError(TAG, "Failed to delete perm events", e);
        }
    }

    /**
     * Logs the average time per written row, for example 3 inserts and 1 update taking 8,000,000
     * ns in total give 2,000,000 ns, logged as 2 ms. Skipped events are left out of the divisor,
     * and zero written rows give 0.
     */
    public final void logInsertStatistics(int insertCount, int updateCount, int skipCount, long totalQueryTime) {
        if (logConfig.enabled) {
            int totalCount = insertCount + updateCount;
            totalQueryTime = totalCount == 0 ? 0 : totalQueryTime / totalCount;
            totalQueryTime = TimeUnit.NANOSECONDS.toMillis(totalQueryTime);
            Logger.logVerboseFormat(TAG, "inserted into perm db count: %d\nupdated in perm db count: %d\nskipped in perm db count: %d\naverage insert/update time: %d",
                    insertCount, updateCount, skipCount, totalQueryTime);
        }
    }

    /**
     * Gathers every temp id of the events into idsSet, which the caller reuses, and reports
     * whether the sorted ids form one run without gaps. Each event must carry a non-null tempIds
     * collection, or this throws. The set must end up non-empty, since next() on an empty set's
     * iterator throws NoSuchElementException.
     */
    public final boolean isContiguousRange(@NonNull List<Event> events, @NonNull TreeSet<Long> idsSet) {
        Long lastId;
        Long nextId;
        long queryStartTime = System.nanoTime();

        for (Event event : events) {
            if (event.tempIds != null) {
                idsSet.addAll(event.tempIds);
            } else {
                throw new IllegalStateException("Temporary event must have an assigned tempId");
            }
        }
        Iterator<Long> idIterator = idsSet.iterator();
        lastId = idIterator.next();
        boolean isRange = true;
        while (idIterator.hasNext()) {
            if (!lastId.equals(nextId = idIterator.next())) {
                // Ids 4, 5, 6 stay a range; 4, 6 stop the scan at the gap, so the caller deletes
                // row by row instead of with one range delete.
                if (lastId + 1 == nextId) {
                    lastId = nextId;
                } else {
                    isRange = false;
                    break;
                }
            }
        }
        logQueryTime("check range", queryStartTime);
        if (logConfig.enabled) {
            Logger.logVerboseFormat(TAG, "event range (%d, %d) check result: %s",
                    idsSet.first(), idsSet.last(), isRange);
        }
        return isRange;
    }

    /**
     * Handles aggregated events only, setting value and timestamp on the perm rows stored under
     * the event key. Zero matched rows returns false so the caller tries the next step; one row
     * returns true.
     */
    public final boolean updatePermProperty(@NonNull SQLiteDatabase dbInstance, @NonNull Event propertyEvent) throws SQLException {
        if (!Event.isAggregated(propertyEvent.flags)) {
            return false;
        }
        try {
            SQLiteStatement statement = getCachedStatement(dbInstance, EventDbHelper.Statement.UPDATE_PERM_PROPERTY_STATEMENT);
            if (propertyEvent.value == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, propertyEvent.value);
            }
            statement.bindLong(2, propertyEvent.timestamp);
            statement.bindString(3, propertyEvent.key);
            int count = statement.executeUpdateDelete();
            if (count == 0) {
                return false;
            }
            if (count == 1) {
                return true;
            }
            // More than one updated row means duplicates exist for the key; all rows under the key
            // are deleted, and the method returns true as long as the delete removed exactly as
            // many rows as the update touched, so the caller inserts nothing.
            statement = getCachedStatement(dbInstance, EventDbHelper.Statement.DELETE_PERM_PROPERTY_STATEMENT);
            statement.bindString(1, propertyEvent.key);
            int deletedCount = statement.executeUpdateDelete();
            if (deletedCount == count) {
                return true;
            }
            String message = String.format(Locale.US, "Failed to delete property (deleted count: %d, updated count: %d)", deletedCount, count);
            Logger.logErrorMessage(TAG, message);
            throw new IllegalStateException("Failed to delete property");
        } catch (SQLiteConstraintException e) {
            return false;
        }
    }

    /**
     * Adds the event's count, and its long aggregates when it has them, to the perm row stored
     * under its unique key. Returns false when no such row exists yet.
     */
    public final boolean updatePermEvent(@NonNull SQLiteDatabase db, @NonNull Event permEvent) {
        SQLiteStatement statement;
        // When sumValue is set, maxValue and minValue must be set too, since bindLong unboxes them
        // and a null would throw NullPointerException.
        if (permEvent.sumValue != null) {
            statement = getCachedStatement(db, EventDbHelper.Statement.UPDATE_PERM_EVENT_LONG_STATEMENT);
            statement.bindLong(1, permEvent.count);
            statement.bindLong(2, permEvent.sumValue);
            statement.bindLong(3, permEvent.maxValue);
            statement.bindLong(4, permEvent.minValue);
            statement.bindLong(5, permEvent.timestamp);
            statement.bindString(6, permEvent.getUniqueKey());
        } else {
            statement = getCachedStatement(db, EventDbHelper.Statement.UPDATE_PERM_EVENT_STATEMENT);
            statement.bindLong(1, permEvent.count);
            statement.bindLong(2, permEvent.timestamp);
            statement.bindString(3, permEvent.getUniqueKey());
        }
        return statement.executeUpdateDelete() > 0;
    }

    /**
     * Binds parameters by position; the order must match EventDbHelper.insertPermEvent.
     */
    public final void insertPermEvent(@NonNull SQLiteDatabase db, @NonNull Event permEvent) {
        SQLiteStatement statement = getCachedStatement(db, EventDbHelper.Statement.INSERT_PERM_EVENT_STATEMENT);
        statement.bindString(1, permEvent.getUniqueKey());
        statement.bindString(2, permEvent.key);
        if (permEvent.value == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, permEvent.value);
        }
        // The three aggregates are bound or nulled as a group on sumValue, with the same rule as
        // in updatePermEvent: a non-null sum needs non-null max and min.
        if (permEvent.sumValue == null) {
            statement.bindNull(4);
            statement.bindNull(5);
            statement.bindNull(6);
        } else {
            statement.bindLong(4, permEvent.sumValue);
            statement.bindLong(5, permEvent.maxValue);
            statement.bindLong(6, permEvent.minValue);
        }
        statement.bindLong(7, permEvent.timestamp);
        statement.bindLong(8, permEvent.count);
        statement.executeInsert();
    }

    /**
     * Trace only, with logging enabled. Database rows are recycled once they have been logged; the
     * fallback-buffer events added to the same list after them are not, as the buffer still holds
     * those.
     */
    public final void logTempDbContents(@Nullable SQLiteDatabase db) {
        if (logConfig.enabled && db != null) {
            Cursor cursor = null;
            // Equal events are grouped under one key, so the size of this map is the number of
            // distinct event categories reported in the trace.
            HashMap<Event, List<Event>> eventsMap = new HashMap<>();
            List<Event> events = new LinkedList<>();
            int dbEventsCount = 0;
            try {
                cursor = db.rawQuery(EventDbHelper.selectOldestTempEvents(Integer.MAX_VALUE), null);
                if (cursor.moveToFirst()) {
                    do {
                        Event tempEvent = Event.fromFullCursor(cursor);
                        List<Event> consumerList = eventsMap.get(tempEvent);
                        if (consumerList == null) {
                            consumerList = new LinkedList<>();
                            eventsMap.put(tempEvent, consumerList);
                        }
                        consumerList.add(tempEvent);
                        events.add(tempEvent);
                    } while (cursor.moveToNext());
                } else {
                    Logger.logVerbose(TAG, "temp db is empty");
                }
                dbEventsCount = events.size();
            } catch (Throwable e) {
                Logger.logError(TAG, "failed to read temp events for tracing", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Buffer events are appended after the database rows in the order of
            // EventsSorter.timeComparator, so the first and last timestamps below come from the
            // database part and the buffer part when both exist.
            if (!fallbackBuffer.eventsById.isEmpty()) {
                PriorityQueue<Event> queue = new PriorityQueue<>(fallbackBuffer.eventsById.size(), EventsSorter.timeComparator);
                queue.addAll(fallbackBuffer.eventsById.values());
                while (!queue.isEmpty()) {
                    Event tempEvent = queue.poll();
                    List<Event> consumerList = eventsMap.get(tempEvent);
                    if (consumerList == null) {
                        consumerList = new LinkedList<>();
                        eventsMap.put(tempEvent, consumerList);
                    }
                    consumerList.add(tempEvent);
                    events.add(tempEvent);
                }
            }
            if (!events.isEmpty()) {
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                // The range shown is taken from the first and last entries of the combined list,
                // without sorting the whole list.
                calendar.setTimeInMillis(events.get(0).timestamp);
                String firstDate = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                calendar.setTimeInMillis(events.get(events.size() - 1).timestamp);
                String lastDate = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                Logger.logVerboseFormat(TAG, "events in temp db count: %d\nevents in temp memory count: %d\nevent categories in temp db count: %d\nfrom %s(%d) to %s(%d)",
                        events.size(), fallbackBuffer.eventsById.size(), eventsMap.size(), firstDate, events.get(0).timestamp, lastDate, events.get(events.size() - 1).timestamp);
            }
            Event.recycle(null, events.subList(0, dbEventsCount));
        }
    }

    /**
     * Drops every cached statement before closing the helper, so the next getCachedStatement
     * compiles against the connection opened afterwards rather than reusing a statement of the
     * closed one.
     */
    public final void closeDatabase() {
        for (int i = 0; i < cachedStatements.length; i++) {
            cachedStatements[i] = null;
        }
        dbHelper.close();
    }

    /**
     * Closes the connection and removes the file collected_events.db; failure is only logged, and
     * the final debug line is written whether or not the file was removed.
     */
    public final void deleteDatabase() {
        Logger.logDebug(TAG, "delete database started");
        closeDatabase();
        boolean deleted = context.deleteDatabase("collected_events.db");
        if (!deleted) {
            Logger.logErrorMessage(TAG, "failed to delete database");
        }
        Logger.logDebug(TAG, "database has been dropped successfully");
    }

    /**
     * Flushes the pending queue first, so events collected up to now are counted, then reports the
     * temp row count plus the fallback buffer size to the listener.
     */
    public final void queryTempEventsCount(@NonNull final EventsListener listener) {
        flushPendingEvents();
        Logger.logVerbose(TAG, "query temp events count");
        Throwable throwable = null;
        try {
            long queryStartTime = System.nanoTime();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            SQLiteStatement statement = getCachedStatement(db, EventDbHelper.Statement.SELECT_TEMP_EVENT_COUNT_STATEMENT);
            // Rows in the table and entries in memory are added: 120 rows with 5 buffered events
            // report 125.
            long count = statement.simpleQueryForLong() + fallbackBuffer.eventsById.size();
            logQueryTime("query temp events", queryStartTime);
            Logger.logVerboseFormat(TAG, "temp events count = %d", count);
            listener.onCompleted(count, Collections.<Event>emptyList());
        } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
            throwable = e;
            deleteDatabase();
        } catch (Throwable e) {
            throwable = new Exception(e);
        }
        if (throwable != null) {
            // With events still in memory, the failure is hidden from the listener and only the
            // buffer size is reported as the count.
            if (fallbackBuffer.eventsById.isEmpty()) {
                listener.onError((Exception) throwable);
            } else {
                listener.onCompleted(fallbackBuffer.eventsById.size(), Collections.<Event>emptyList());
            }
            Logger.logError(TAG, "failed to query temp events count", throwable);
        }
    }

    /**
     * Flushes pending events, then answers with up to limit temp events, oldest database rows
     * first and buffered events after them. If the requested list ends at the current highest temp
     * id, it is handed back unchanged, since no rows were added after it.
     */
    public final void queryTempEvents(int limit, @Nullable List<Event> requestedEvents, @NonNull final EventsListener listener) {
        flushPendingEvents();
        Logger.logVerboseFormat(TAG, "query temp events (limit = %d)", limit);
        Throwable throwable = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            LinkedList<Event> eventList = new LinkedList<>();
            if (requestedEvents != null) {
                // The check uses the first temp id of the last requested event; when that is null,
                // for example for events that never got a temp id, the range check is skipped and
                // rows are read again.
                Long requestedEventsTempRangeFrom = requestedEvents.get(0).getFirstTempId();
                Long requestedEventsTempRangeTo = requestedEvents.get(requestedEvents.size() - 1).getFirstTempId();
                if (requestedEventsTempRangeTo != null) {
                    long nanoTime = System.nanoTime();
                    SQLiteStatement statement = getCachedStatement(db, EventDbHelper.Statement.SELECT_MAX_ID_STATEMENT);
                    long maxId = statement.simpleQueryForLong();
                    logQueryTime("query max temp event id", nanoTime);
                    // The highest id in the temp table still equals the last requested id, so the
                    // same batch is reused without a read; any other highest id means rows were
                    // added or removed since.
                    if (maxId != requestedEventsTempRangeTo) {
                        Logger.logDebugFormat(TAG, "event range boarders (%d, %d) are not valid now",
                                requestedEventsTempRangeFrom, requestedEventsTempRangeTo);
                    } else {
                        Logger.logVerboseFormat(TAG, "event range boarders (%d, %d) are still in temp db",
                                requestedEventsTempRangeFrom, requestedEventsTempRangeTo);
                        listener.onCompleted(requestedEvents.size(), requestedEvents);
                        return;
                    }
                }
            }
            long queryStartTime = System.nanoTime();
            cursor = db.rawQuery(EventDbHelper.selectOldestTempEvents(limit), null);
            if (cursor.moveToFirst()) {
                do {
                    eventList.add(Event.fromFullCursor(cursor));
                } while (cursor.moveToNext());
            }
            // Marking runs before buffer events are appended, so it always looks at the last row
            // read from the database, which has a temp id.
            markLastEventAsIntervalEnd(db, eventList);
            // The buffer only fills the remaining room: with limit 100 and 70 rows read, at most
            // 30 buffered events are taken from the earliest end.
            if (eventList.size() < limit && !fallbackBuffer.eventsById.isEmpty()) {
                eventList.addAll(fallbackBuffer.takeEarliest(limit - eventList.size()));
            }
            logQueryTime("select temp events", queryStartTime);
            logSelectedTempEvents(eventList);
            listener.onCompleted(eventList.size(), eventList);
        } catch (SQLiteDatabaseCorruptException | SQLiteCantOpenDatabaseException e) {
            throwable = e;
            deleteDatabase();
        } catch (Throwable e) {
            throwable = new Exception(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // On failure the listener still gets events if the buffer holds any, up to limit taken
        // from its earliest end; with an empty buffer it gets the error.
        if (throwable != null) {
            if (fallbackBuffer.eventsById.isEmpty()) {
                listener.onError((Exception) throwable);
            } else {
                List<Event> fallbackEvents = fallbackBuffer.takeEarliest(limit);
                listener.onCompleted(fallbackEvents.size(), fallbackEvents);
            }
            Logger.logError(TAG, "failed to query temp events", throwable);
        }
    }

    /**
     * Flags the temp row of the last event as the end of an interval and sets intervalEnd on the
     * object, requiring exactly one updated row. An empty list does nothing, and a missing temp id
     * or any other row count throws IllegalStateException.
     */
    public final void markLastEventAsIntervalEnd(@NonNull SQLiteDatabase dbInstance, @NonNull LinkedList<Event> events) throws SQLException {
        try {
            if (!events.isEmpty()) {
                Event lastEvent = events.getLast();
                SQLiteStatement statement = getCachedStatement(dbInstance, EventDbHelper.Statement.MARK_INTERVAL_END_STATEMENT);
                Long tempId = lastEvent.getFirstTempId();
                if (tempId != null) {
                    statement.bindLong(1, tempId);
                    int count = statement.executeUpdateDelete();
                    if (count == 1) {
                        lastEvent.intervalEnd = true;
                    } else {
                        throw new IllegalStateException("Can't mark last event as an interval end");
                    }
                } else {
                    throw new IllegalStateException("Temp id must be not null");
                }
            }
        } catch (SQLiteFullException | SQLiteDiskIOException e) {
            Logger.logErrorFormat(TAG, e, "Failed to mark event as an interval end");
        }
    }

    public final void logSelectedTempEvents(LinkedList<Event> eventList) {
        if (logConfig.enabled) {
            for (Event event : eventList) {
                if (Event.isAggregated(event.flags)) {
                    Logger.logVerboseFormat(TAG, "selected temp property %s", event);
                } else {
                    Logger.logVerboseFormat(TAG, "selected temp event %s", event);
                }
            }
        }
    }

    /**
     * Returns the statement for the given kind, compiling it on first use and reusing it until
     * closeDatabase empties the cache; every unknown constant throws IllegalArgumentException.
     */
    public final SQLiteStatement getCachedStatement(@NonNull SQLiteDatabase dbInstance, EventDbHelper.Statement statement) {
        SQLiteStatement sqLiteStatement = cachedStatements[statement.ordinal()];
        if (sqLiteStatement == null) {
            final String sql;
            switch (statement) {
                case INSERT_TEMP_EVENT_STATEMENT:
                    sql = EventDbHelper.insertTempEvent;
                    break;
                case DELETE_TEMP_EVENT_STATEMENT:
                    sql = EventDbHelper.deleteTempEvent;
                    break;
                case DELETE_TEMP_EVENT_RANGE_STATEMENT:
                    sql = EventDbHelper.deleteTempEventRange;
                    break;
                case INSERT_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.insertPermEvent;
                    break;
                case UPDATE_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.updatePermEventCount;
                    break;
                case UPDATE_PERM_EVENT_LONG_STATEMENT:
                    sql = EventDbHelper.updatePermEventLong;
                    break;
                case SELECT_TEMP_EVENT_COUNT_STATEMENT:
                    sql = EventDbHelper.selectTempEventCount;
                    break;
                case SELECT_PERM_EVENT_COUNT_STATEMENT:
                    sql = EventDbHelper.selectPermEventCount;
                    break;
                case SELECT_MAX_ID_STATEMENT:
                    sql = EventDbHelper.selectMaxId;
                    break;
                case MARK_INTERVAL_END_STATEMENT:
                    sql = EventDbHelper.markIntervalEnd;
                    break;
                case DELETE_PERM_EVENT_STATEMENT:
                    sql = EventDbHelper.deleteOldestPermEvents;
                    break;
                case UPDATE_PERM_PROPERTY_STATEMENT:
                    sql = EventDbHelper.updatePermEventValue;
                    break;
                case DELETE_PERM_PROPERTY_STATEMENT:
                    sql = EventDbHelper.deletePermProperty;
                    break;
                default:
                    throw new IllegalArgumentException(statement.name());
            }
            // The statement is compiled against the database passed on the first call and reused
            // on later calls whatever database is passed, until closeDatabase clears the slot.
            sqLiteStatement = dbInstance.compileStatement(sql);
            cachedStatements[statement.ordinal()] = sqLiteStatement;
        }
        // Clearing every time means a parameter left unbound by the caller runs as NULL instead of
        // keeping the previous call's value; insertTempEvent relies on this for metadata.
        sqLiteStatement.clearBindings();
        return sqLiteStatement;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Called off the worker thread, the message is sent to the worker's queue and handled
        // there. Every message handled on the worker cancels and reschedules the connection
        // timeout, so the database closes CONNECTION_TIMEOUT after the last message.
        if (!worker.getHandler().isOnLooperThread()) {
            worker.getHandler().sendMessage(message);
            return true;
        }
        worker.getHandler().removeMessages(MessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
        worker.getHandler().sendEmptyMessageDelayed(MessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal(), CONNECTION_TIMEOUT);
        final MessageHelper.MessageMode messageMode;
        if (logConfig.enabled) {
            messageMode = MessageHelper.MessageMode.EXTENDED;
        } else {
            messageMode = MessageHelper.MessageMode.NONE;
        }
        MessageType messageType = MessageHelper.getType(message, TAG, messageMode);
        switch (messageType) {
            // Quitting the worker stops all further message handling on its thread.
            case API_SHUTDOWN: {
                worker.quit();
                break;
            }
            // Closing the connection and removing every queued callback and message also cancels
            // the pending flush and the connection timeout; events left in pendingEvents wait for
            // the next collect call to schedule a flush.
            case API_STOP: {
                Logger.logDebug(TAG, "Close connection and stop dispatcher");
                closeDatabase();
                Handler handler = worker.handler;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                break;
            }
            // The pending queue is cleared at once, while the file deletion is queued behind any
            // messages already waiting, so those run before the database disappears.
            case API_RESET: {
                pendingEvents.clear();
                worker.getHandler().sendMessage(MessageHelper.createMessage(MessageType.EVENT_STORAGE_CLEAR, (Object) null));
                break;
            }
            // The timeout scheduled a few lines above for this same message is removed again, so a
            // closed idle connection does not trigger another timeout until the next message
            // arrives.
            case EVENT_STORAGE_CONNECTION_TIMEOUT: {
                Logger.logDebug(TAG, "Close connection after timeout");
                worker.getHandler().removeMessages(MessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal());
                closeDatabase();
                break;
            }
            case EVENT_STORAGE_CLEAR: {
                deleteDatabase();
                break;
            }
            case EVENT_STORAGE_QUERY_TEMP_EVENTS: {
                // The arguments arrive as an Object[] in the layout built by queryTemporaryEvents:
                // limit at index 0, requested list at 1 (may be null), listener at 2. Any other
                // obj throws IllegalArgumentException.
                int limit = MessageHelper.getArg(message, 0);
                List<Event> requestedEvents = null;
                EventsListener listener;
                if (message.obj != null && message.obj instanceof Object[]) {
                    Object[] objects = (Object[]) message.obj;
                    //noinspection unchecked
                    requestedEvents = (List<Event>) objects[1];
                    listener = MessageHelper.getArg(message, 2);
                } else {
                    String errorMessage = String.format(Locale.US, "Argument list must be non null (%s)", MessageHelper.messageNames[message.what]);
                    Logger.logErrorMessage("MessageBusUtils", errorMessage);
                    throw new IllegalArgumentException("Argument list must be non null");
                }
                queryTempEvents(limit, requestedEvents, listener);
                break;
            }
            case EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT: {
                queryTempEventsCount(MessageHelper.<EventsListener>getArg(message));
                break;
            }
            case EVENT_STORAGE_QUERY_PERM_EVENTS: {
                String key = MessageHelper.getArg(message, 0);
                String value = MessageHelper.getArg(message, 1);
                EventsListener listener = MessageHelper.getArg(message, 2);
                Logger.logVerboseFormat(TAG, "query perm events (%s, %s)", key, value);
                Cursor cursor = null;
                try {
                    long queryStartTime = System.nanoTime();
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // The bound arguments follow the filter: no key binds nothing, a key alone
                    // binds {key}, and key with value binds {key, value}; a value without a key is
                    // not bound.
                    cursor = db.rawQuery(EventDbHelper.buildPermEventsQuery(key, value),
                            key == null ? null : value == null ? new String[]{key} : new String[]{key, value});
                    LinkedList<Event> eventList = new LinkedList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            eventList.add(Event.fromCursor(cursor));
                        } while (cursor.moveToNext());
                    }
                    if (logConfig.enabled) {
                        for (Event event : eventList) {
                            Logger.logVerboseFormat(TAG, "perm event %s", event);
                        }
                    }
                    // Any exception here, including one thrown by the listener itself, is reported
                    // through onError.
                    listener.onCompleted(eventList.size(), eventList);
                    logQueryTime("select perm events", queryStartTime);
                } catch (Exception e) {
                    listener.onError(e);
                    Logger.logError(TAG, "failed to query perm events", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            }
            case EVENT_STORAGE_REMOVE_EVENTS: {
                if (message.obj != null) {
                    //noinspection unchecked
                    List<Event> storageEvents = (List<Event>) message.obj;
                    Logger.logVerboseFormat(TAG, "remove tmp events (size = %d)", storageEvents.size());
                    if (storageEvents.isEmpty()) {
                        break;
                    }
                    // events kept only in memory leave the fallback buffer; the rest go on to the database
                    if (!fallbackBuffer.eventsById.isEmpty()) {
                        int bufferSize = fallbackBuffer.eventsById.size();
                        List<Event> skippedEvents = new LinkedList<>();
                        // An event with temp ids came from the database and always goes on; one
                        // without them goes on only if it was not in the buffer. For example, five
                        // events of which two sit in the buffer leave three for the database step.
                        for (Event storageEvent : storageEvents) {
                            if (storageEvent.tempIds != null && storageEvent.tempIds.size() > 0
                                    || fallbackBuffer.eventsById.remove(storageEvent) == null) {
                                skippedEvents.add(storageEvent);
                            }
                        }
                        Logger.logDebugFormat("FallbackEventBuffer", "Removed: %d, left: %d,  skipped: %d",
                                bufferSize - fallbackBuffer.eventsById.size(), fallbackBuffer.eventsById.size(), skippedEvents.size());
                        storageEvents = skippedEvents;
                    }
                    if (storageEvents.isEmpty()) {
                        Logger.logDebugFormat(TAG, "No storage events to remove, in memory temp count: %d", fallbackBuffer.eventsById.size());
                        break;
                    }
                    long queryStartTime = System.nanoTime();
                    SQLiteDatabase db = null;
                    Exception exception = null;
                    try {
                        // Besides the range check, idsSet collects every temp id in sorted order
                        // for the deletes below.
                        TreeSet<Long> idsSet = new TreeSet<>();
                        boolean hasRange = isContiguousRange(storageEvents, idsSet);
                        Logger.logVerboseFormat(TAG, "remove tmp events (has range = %s)", hasRange);
                        db = dbHelper.getWritableDatabase();
                        db.beginTransaction();
                        // Row-by-row deletion requires each id to remove exactly one row; any
                        // other count throws and rolls the whole removal back.
                        if (!hasRange) {
                            for (Long currentId : idsSet) {
                                SQLiteStatement statement = getCachedStatement(db, EventDbHelper.Statement.DELETE_TEMP_EVENT_STATEMENT);
                                statement.bindLong(1, currentId);
                                long deletedCount = statement.executeUpdateDelete();
                                if (deletedCount != 1) {
                                    throw new IllegalStateException("Failed to delete event");
                                }
                            }
                        } else {
                            // A contiguous set is deleted between its first and last id, and the
                            // deleted count must equal the number of ids; ids 10 to 14 must remove
                            // exactly 5 rows.
                            SQLiteStatement statement = getCachedStatement(db, EventDbHelper.Statement.DELETE_TEMP_EVENT_RANGE_STATEMENT);
                            statement.bindLong(1, idsSet.first());
                            statement.bindLong(2, idsSet.last());
                            long deletedCount = statement.executeUpdateDelete();
                            if (deletedCount != idsSet.size()) {
                                String errorMessage = String.format(Locale.US, "Failed to delete ranged events (expected: %d, actual: %d)", idsSet.size(), deletedCount);
                                Logger.logErrorMessage(TAG, errorMessage);
                                throw new IllegalStateException("Failed to delete ranged events");
                            }
                        }
                        // The permanent copy is written in the same transaction as the temp
                        // delete, so rows leave the temp table only together with their perm
                        // update.
                        insertPermEvents(db, storageEvents);
                        db.setTransactionSuccessful();
                        logQueryTime("remove temp events", queryStartTime);
                        // Events are recycled only when the transaction is about to commit; after
                        // a failure they are left to the caller, and the rolled-back rows stay in
                        // the temp table.
                        Event.recycle(null, storageEvents);
                    } catch (SQLException e) {
                        exception = e;
                    } catch (Throwable e) {
                        exception = new Exception(e);
                    } finally {
                        if (db != null) {
                            try {
                                if (db.inTransaction()) {
                                    db.endTransaction();
                                }
                            } catch (SQLException e) {
                                exception = e;
                            }
                        }
                    }
                    // Failures are logged rather than reported: a corrupt or unopenable file is
                    // deleted, and a full disk clears the perm table, through a null-safe call
                    // since db may never have opened.
                    if (exception != null) {
                        Logger.logError(TAG, "Failed to remove temp events", exception);
                        if (exception instanceof SQLiteDatabaseCorruptException ||
                            exception instanceof SQLiteCantOpenDatabaseException) {
                            deleteDatabase();
                        }
                        if (exception instanceof SQLiteFullException) {
                            deletePermEvents(db);
                        }
                    }
                    // Runs after the removal whether or not it succeeded, and repeats on later
                    // removals until one pass completes without an exception.
                    if (!sizeChecked) {
                        Logger.logVerbose(TAG, "check perm table size");
                        long queryTime = System.nanoTime();
                        boolean started = false;
                        SQLiteDatabase permDb = null;
                        try {
                            permDb = dbHelper.getWritableDatabase();
                            SQLiteStatement statement = getCachedStatement(permDb, EventDbHelper.Statement.SELECT_PERM_EVENT_COUNT_STATEMENT);
                            long count = statement.simpleQueryForLong();
                            Logger.logVerboseFormat(TAG, "perm events count = %d", count);
                            // Only the excess above the limit is deleted: 1250 perm rows give 250
                            // rows to remove through EventDbHelper.deleteOldestPermEvents; 1000 or
                            // fewer rows skip the transaction.
                            count -= EVENTS_COLLECT_LIMIT;
                            if (count > 0) {
                                started = true;
                                permDb.beginTransaction();
                                statement = getCachedStatement(permDb, EventDbHelper.Statement.DELETE_PERM_EVENT_STATEMENT);
                                statement.bindLong(1, count);
                                long deletedCount = statement.executeUpdateDelete();
                                if (deletedCount != count) {
                                    Logger.logErrorMessage(TAG, "failed to remove extra perm events");
                                } else {
                                    Logger.logVerboseFormat(TAG, "perm events deleted count = %d", deletedCount);
                                }
                                // A mismatch between expected and deleted counts is only logged;
                                // the transaction is still committed with whatever was deleted.
                                permDb.setTransactionSuccessful();
                            }
                            logQueryTime("check perm table size", queryTime);
                            // Reached also when no trimming was needed, so a table below the limit
                            // is not counted again.
                            sizeChecked = true;
                        } catch (Throwable e) {
                            Logger.logError(TAG, "Failed to check perm events table size", e);
                        } finally {
                            // The transaction is ended only if this block began it, since no
                            // transaction is open when the count was at or below the limit.
                            if (permDb != null && started) {
                                try {
                                    if (permDb.inTransaction()) {
                                        permDb.endTransaction();
                                    }
                                } catch (SQLException e) {
                                    Logger.logError(TAG, "Failed to check perm events table size (trx)", e);
                                }
                            }
                        }
                    }
                    // Both traces run only while logging is enabled and db opened; the perm trace
                    // groups rows by unique key to count categories.
                    logTempDbContents(db);
                    if (logConfig.enabled && db != null) {
                        Cursor cursor = null;
                        HashMap<Object, List<Event>> eventsMap = new HashMap<>();
                        LinkedList<Event> events = new LinkedList<>();
                        try {
                            // Table and column names are fixed literals, and the Integer.MAX_VALUE
                            // limit reads the whole table in timestamp order.
                            String query = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC LIMIT %d", "perm_events", "timestamp", Integer.MAX_VALUE);
                            cursor = db.rawQuery(query, null);
                            if (cursor.moveToFirst()) {
                                do {
                                    Event tempEvent = Event.fromCursor(cursor);
                                    List<Event> consumerList = eventsMap.get(tempEvent.getUniqueKey());
                                    if (consumerList == null) {
                                        consumerList = new LinkedList<>();
                                        eventsMap.put(tempEvent.getUniqueKey(), consumerList);
                                    }
                                    consumerList.add(tempEvent);
                                    events.add(tempEvent);
                                } while (cursor.moveToNext());
                                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                                calendar.setTimeInMillis(events.get(0).timestamp);
                                String firstDate = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                                calendar.setTimeInMillis(events.get(events.size() - 1).timestamp);
                                String lastDate = DateFormat.format("dd-MM-yyyy hh:mm:ss:sss", calendar).toString();
                                Logger.logVerboseFormat(TAG, "events in perm db count: %d\nevent categories in perm db count: %d\nfrom %s(%d) to %s(%d)",
                                        events.size(), eventsMap.size(), firstDate, events.get(0).timestamp, lastDate, events.get(events.size() - 1).timestamp);
                            }
                            Event.recycle(null, events);
                        } catch (Throwable e) {
                            Logger.logError(TAG, "failed to read perm events for tracing", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                } else {
                    String errorMessage = String.format(Locale.US, "Argument list must be non null (%s)", MessageHelper.messageNames[message.what]);
                    Logger.logErrorMessage("MessageBusUtils", errorMessage);
                    throw new IllegalArgumentException("Argument list must be non null");
                }
                break;
            }
            // Fired by the delayed message that collectEvent and collectEventBatch schedule.
            case EVENT_STORAGE_COLLECT_EVENT: {
                flushPendingEvents();
                break;
            }
            // Every message type not listed above throws IllegalArgumentException on the worker
            // thread.
            default: {
                throw new IllegalArgumentException("EventStorage is not implemented");
            }
        }
        return true;
    }

    /**
     * Subscribes to the bus for API_RESET and API_SHUTDOWN; the inner handler passes those
     * messages on to the worker's handler and refuses any other type by returning false.
     */
    @Override
    public void initialize() {
        messageBus.register(Arrays.asList(
                MessageType.API_RESET,
                MessageType.API_SHUTDOWN
        ), new MessageHandler() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                switch (MessageHelper.getType(message, TAG, MessageHelper.MessageMode.NORMAL)) {
                    case API_STOP:
                    case API_RESET:
                    case API_SHUTDOWN:
                        worker.getHandler().dispatch(message);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * Builds the event on the caller's thread and queues it; the flush itself runs on the worker.
     */
    @Override
    public void collectEvent(@NonNull String key, @Nullable Object value, @Nullable Map<String, String> properties,
                             @NonNull String sessionId, @Nullable String metadata, int flags, long timestamp) {
        Event event = createEvent(key, value, properties, sessionId, metadata, flags, timestamp);
        pendingEvents.offer(event);
        // Each call cancels the pending flush and schedules a new one, so a burst is flushed once:
        // calls at 0, 200 and 400 ms lead to one flush at about 900 ms, and calls spaced under 500
        // ms apart keep postponing it.
        worker.getHandler().removeMessages(MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        worker.getHandler().sendEmptyMessageDelayed(MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), COLLECT_INTERVAL);
    }

    /**
     * Queues one event per map entry, all sharing the session, metadata, flags and timestamp and
     * carrying no properties, then reschedules the flush once for the whole batch.
     */
    @Override
    public void collectEventBatch(@NonNull Map<String, Object> eventsBatch, @NonNull String sessionId,
                                  @Nullable String metadata, int flags, long timestamp) {
        for (Map.Entry<String, Object> eventEntry : eventsBatch.entrySet()) {
            Event event = createEvent(eventEntry.getKey(), eventEntry.getValue(), null, sessionId, metadata, flags, timestamp);
            pendingEvents.offer(event);
        }
        worker.getHandler().removeMessages(MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal());
        worker.getHandler().sendEmptyMessageDelayed(MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal(), COLLECT_INTERVAL);
    }

    /**
     * Query and removal requests only post a message to the worker; the work and the listener
     * callbacks happen there, after any messages already queued.
     */
    @Override
    public void queryTemporaryEventsCount(@NonNull EventsListener listener) {
        Message message = MessageHelper.createMessage(MessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT, listener);
        worker.getHandler().sendMessage(message);
    }

    @Override
    public void queryTemporaryEvents(int maxCount, @Nullable List<Event> requestedEvents, @NonNull EventsListener listener) {
        // The three arguments become the Object[] that the EVENT_STORAGE_QUERY_TEMP_EVENTS case
        // unpacks by index.
        Message message = MessageHelper.createMessage(MessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS, maxCount, requestedEvents, listener);
        worker.getHandler().sendMessage(message);
    }

    @Override
    public void queryPermanentEvents(@Nullable String key, @Nullable String value, @NonNull EventsListener listener) {
        Message message = MessageHelper.createMessage(MessageType.EVENT_STORAGE_QUERY_PERM_EVENTS, key, value, listener);
        worker.getHandler().sendMessage(message);
    }

    @Override
    public void removeTemporaryEvents(@NonNull List<Event> eventsToRemove) {
        Message message = MessageHelper.createMessage(MessageType.EVENT_STORAGE_REMOVE_EVENTS, eventsToRemove);
        worker.getHandler().sendMessage(message);
    }

    /**
     * Same effect as API_RESET: pending events are dropped at once and the file deletion is queued
     * on the worker.
     */
    @Override
    public void delete() {
        pendingEvents.clear();
        worker.getHandler().sendMessage(MessageHelper.createMessage(MessageType.EVENT_STORAGE_CLEAR, (Object) null));
    }

    /**
     * Unlike the other operations, this runs directly on the caller's thread.
     */
    @Override
    public void recycleUnusedEvents(@NonNull List<Event> unusedEvents) {
        Event.recycle(null, unusedEvents);
    }

    /**
     * Wraps the default uncaught-exception handler for the worker thread so that a fatal error
     * first closes the database and then proceeds as it would without this wrapper.
     */
    public class CrashHandler implements Thread.UncaughtExceptionHandler {

        @NonNull
        public final Thread.UncaughtExceptionHandler delegate;

        public CrashHandler(@NonNull Thread.UncaughtExceptionHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Logger.logErrorFormat(TAG, e, "Db fatal error in thread: %s", t);
            try {
                // Any failure while closing is swallowed, so the delegate below is reached in
                // every case.
                closeDatabase();
            } catch (Throwable closeError) {
                // Just skip error
                Logger.logErrorMessage(TAG, "Failed to proceed emergency db close");
            }
            delegate.uncaughtException(t, e);
        }
    }
}
