/*
 * Defines the on-disk schema and the SQL text for a two-table event store: tmp_events holds one
 * row per recorded event for a session, and perm_events holds one aggregated row per event_id with
 * a running count, sum, max and min. SQLiteOpenHelper calls onCreate once, on the first open of a
 * database file that does not exist yet; it builds both tables and their indexes. Every other
 * statement is a static string, so callers bind the ? parameters by position in the order each
 * query lists its columns.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import javax.inject.Inject;

import lanrabex.session.Logger;

public class EventDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "collected_events.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * tmp_events declares no primary key, so its rows are addressed through SQLite's implicit
     * rowid, which is what the rowid-based delete, mark and max queries below rely on.
     */
    private static final String TMP_EVENT_TABLE_NAME = "tmp_events";
    private static final String PERM_EVENT_TABLE_NAME = "perm_events";

    @SuppressLint("DefaultLocale")
    private static final class TempEventTable {
        private static final String TABLE_NAME = TMP_EVENT_TABLE_NAME;
        private static final String SESSION_ID = "session_id";
        private static final String KEY = "key";
        private static final String VALUE = "value";
        private static final String SUM_LONG_VALUE = "sum_long_value";
        private static final String MAX_LONG_VALUE = "max_long_value";
        private static final String MIN_LONG_VALUE = "min_long_value";
        private static final String TIMESTAMP = "timestamp";
        private static final String COUNT = "count";
        private static final String INTERNAL = "internal";
        private static final String METADATA = "metadata";
        private static final String INTERVAL_END = "interval_end";

        /**
         * interval_end is the only nullable integer that insertTempEvent never fills, so it starts
         * NULL on every new row until markIntervalEnd sets it to 1.
         */
        private static final String CREATE_QUERY = String.format("CREATE TABLE %s (" +
                        "%s TEXT NOT NULL, " +   // session id
                        "%s TEXT NOT NULL, " +   // key
                        "%s TEXT, " +            // value
                        "%s INTEGER, " +         // sum long value
                        "%s INTEGER, " +         // max long value
                        "%s INTEGER, " +         // min long value
                        "%s INTEGER NOT NULL, " +  // timestamp
                        "%s INTEGER NOT NULL, " +  // count
                        "%s INTEGER NOT NULL, " +  // internal
                        "%s TEXT, " +            // metadata
                        "%s INTEGER " +          // interval end
                        ")",
                TABLE_NAME,
                SESSION_ID,
                KEY,
                VALUE,
                SUM_LONG_VALUE,
                MAX_LONG_VALUE,
                MIN_LONG_VALUE,
                TIMESTAMP,
                COUNT,
                INTERNAL,
                METADATA,
                INTERVAL_END);
    }

    @SuppressLint("DefaultLocale")
    private static final class PermEventTable {
        private static final String TABLE_NAME = PERM_EVENT_TABLE_NAME;
        private static final String EVENT_ID = "event_id";
        private static final String KEY = "key";
        private static final String VALUE = "value";
        private static final String SUM_LONG_VALUE = "sum_long_value";
        private static final String MAX_LONG_VALUE = "max_long_value";
        private static final String MIN_LONG_VALUE = "min_long_value";
        private static final String TIMESTAMP = "timestamp";
        private static final String COUNT = "count";

        /**
         * event_id is the primary key, so inserting a second row with the same event_id fails with
         * a constraint error instead of adding a duplicate; key carries no uniqueness rule and may
         * repeat across rows.
         */
        private static final String CREATE_QUERY = String.format("CREATE TABLE %s (" +
                        "%s TEXT NOT NULL, " +   // event id
                        "%s TEXT NOT NULL, " +   // key
                        "%s TEXT, " +            // value
                        "%s INTEGER, " +         // sum long value
                        "%s INTEGER, " +         // max long value
                        "%s INTEGER, " +         // min long value
                        "%s INTEGER NOT NULL, " +  // timestamp
                        "%s INTEGER NOT NULL, " +  // count
                        "PRIMARY KEY (%s)" +
                        ")",
                TABLE_NAME,
                EVENT_ID,
                KEY,
                VALUE,
                SUM_LONG_VALUE,
                MAX_LONG_VALUE,
                MIN_LONG_VALUE,
                TIMESTAMP,
                COUNT,
                EVENT_ID);
    }

    @SuppressLint("DefaultLocale")
    private static final class Index {
        /**
         * Each index name expands to table_by_column, for example tmp_events_by_timestamp. IF NOT
         * EXISTS keeps a repeated run from failing.
         */
        private static final String TempEventTimestampIndex = String.format(
                "CREATE INDEX IF NOT EXISTS %s_by_%s ON %s (%s)",
                TMP_EVENT_TABLE_NAME,
                TempEventTable.TIMESTAMP,
                TMP_EVENT_TABLE_NAME,
                TempEventTable.TIMESTAMP);

        /**
         * The two timestamp indexes serve the ORDER BY timestamp reads and deletes, and the key
         * index serves lookups and updates that match on key.
         */
        private static final String PermEventTimestampIndex = String.format(
                "CREATE INDEX IF NOT EXISTS %s_by_%s ON %s (%s)",
                PERM_EVENT_TABLE_NAME,
                PermEventTable.TIMESTAMP,
                PERM_EVENT_TABLE_NAME,
                PermEventTable.TIMESTAMP);

        private static final String PermEventKeyIndex = String.format(
                "CREATE INDEX IF NOT EXISTS %s_by_%s ON %s (%s)",
                PERM_EVENT_TABLE_NAME,
                PermEventTable.KEY,
                PERM_EVENT_TABLE_NAME,
                PermEventTable.KEY);
    }

    public enum Statement {
        INSERT_TEMP_EVENT_STATEMENT,
        DELETE_TEMP_EVENT_STATEMENT,
        DELETE_TEMP_EVENT_RANGE_STATEMENT,
        INSERT_PERM_EVENT_STATEMENT,
        UPDATE_PERM_EVENT_STATEMENT,
        UPDATE_PERM_EVENT_LONG_STATEMENT,
        SELECT_TEMP_EVENT_COUNT_STATEMENT,
        SELECT_PERM_EVENT_COUNT_STATEMENT,
        SELECT_MAX_ID_STATEMENT,
        MARK_INTERVAL_END_STATEMENT,
        DELETE_PERM_EVENT_STATEMENT,
        UPDATE_PERM_PROPERTY_STATEMENT,
        DELETE_PERM_PROPERTY_STATEMENT;
    }

    @SuppressLint("DefaultLocale")
    public static final String deleteTempEvent = String.format(Locale.US,
            "DELETE FROM %s WHERE %s = ?",
            TempEventTable.TABLE_NAME, "rowid");

    @SuppressLint("DefaultLocale")
    public static final String deleteTempEventRange = String.format(Locale.US,
            "DELETE FROM %s WHERE %s >= ? AND %s <= ?",
            TempEventTable.TABLE_NAME, "rowid", "rowid");


    @SuppressLint("DefaultLocale")
    public static final String deleteOldestPermEvents = String.format(Locale.US,
            "DELETE FROM %s WHERE %s IN (SELECT %s FROM %s ORDER BY %s ASC LIMIT ?)",
            PermEventTable.TABLE_NAME, PermEventTable.EVENT_ID, PermEventTable.EVENT_ID,
            PermEventTable.TABLE_NAME, PermEventTable.TIMESTAMP);

    @SuppressLint("DefaultLocale")
    public static final String deletePermProperty = String.format(Locale.US,
            "DELETE FROM %s WHERE %s = ?",
            PermEventTable.TABLE_NAME, PermEventTable.KEY);

    @SuppressLint("DefaultLocale")
    public static final String deleteAllPermEvents = String.format(Locale.US,
            "DELETE FROM %s", PermEventTable.TABLE_NAME);

    @SuppressLint("DefaultLocale")
    public static final String insertTempEvent = String.format(Locale.US,
            "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            TempEventTable.TABLE_NAME,
            TempEventTable.SESSION_ID,
            TempEventTable.KEY,
            TempEventTable.VALUE,
            TempEventTable.SUM_LONG_VALUE,
            TempEventTable.MAX_LONG_VALUE,
            TempEventTable.MIN_LONG_VALUE,
            TempEventTable.TIMESTAMP,
            TempEventTable.COUNT,
            TempEventTable.INTERNAL,
            TempEventTable.METADATA);

    @SuppressLint("DefaultLocale")
    public static final String insertPermEvent = String.format(Locale.US,
            "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            PermEventTable.TABLE_NAME,
            PermEventTable.EVENT_ID,
            PermEventTable.KEY,
            PermEventTable.VALUE,
            PermEventTable.SUM_LONG_VALUE,
            PermEventTable.MAX_LONG_VALUE,
            PermEventTable.MIN_LONG_VALUE,
            PermEventTable.TIMESTAMP,
            PermEventTable.COUNT);

    @SuppressLint("DefaultLocale")
    public static final String updatePermEventCount = String.format(Locale.US,
            "UPDATE %s SET %s = %s + ?, %s = ? WHERE %s = ?",
            PermEventTable.TABLE_NAME,
            PermEventTable.COUNT,
            PermEventTable.COUNT,
            PermEventTable.TIMESTAMP,
            PermEventTable.EVENT_ID);

    @SuppressLint("DefaultLocale")
    public static final String updatePermEventValue = String.format(Locale.US,
            "UPDATE %s SET %s = ?, %s = ?, %s = 1, %s = NULL, %s = NULL, %s = NULL WHERE %s = ?",
            PermEventTable.TABLE_NAME,
            PermEventTable.VALUE,
            PermEventTable.TIMESTAMP,
            PermEventTable.COUNT,
            PermEventTable.SUM_LONG_VALUE,
            PermEventTable.MAX_LONG_VALUE,
            PermEventTable.MIN_LONG_VALUE,
            PermEventTable.KEY);

    @SuppressLint("DefaultLocale")
    public static final String updatePermEventLong = String.format(Locale.US,
            "UPDATE %s SET %s = %s + ?, %s = %s + ?, %s = MAX(%s, ?), %s = MIN(%s, ?), %s = ? WHERE %s = ?",
            PermEventTable.TABLE_NAME,
            PermEventTable.COUNT,
            PermEventTable.COUNT,
            PermEventTable.SUM_LONG_VALUE,
            PermEventTable.SUM_LONG_VALUE,
            PermEventTable.MAX_LONG_VALUE,
            PermEventTable.MAX_LONG_VALUE,
            PermEventTable.MIN_LONG_VALUE,
            PermEventTable.MIN_LONG_VALUE,
            PermEventTable.TIMESTAMP,
            PermEventTable.EVENT_ID);

    @SuppressLint("DefaultLocale")
    public static final String selectTempEventCount = String.format(Locale.US,
            "SELECT COUNT(*) FROM %s",
            TempEventTable.TABLE_NAME);

    @SuppressLint("DefaultLocale")
    public static final String selectPermEventCount = String.format(Locale.US,
            "SELECT COUNT(*) FROM %s",
            PermEventTable.TABLE_NAME);

    @SuppressLint("DefaultLocale")
    public static final String selectMaxId = String.format(Locale.US,
            "SELECT MAX(%s) FROM %s", "rowid",
            TempEventTable.TABLE_NAME);

    @SuppressLint("DefaultLocale")
    public static final String markIntervalEnd = String.format(Locale.US,
            "UPDATE %s SET %s = 1 WHERE %s = ?",
            TempEventTable.TABLE_NAME, TempEventTable.INTERVAL_END, "rowid");

    /**
     * rowid is selected explicitly ahead of *, so callers get it as the first column. Rows with
     * the same timestamp fall back to rowid order. count goes into the SQL text through %d instead
     * of being bound, and in SQLite a negative count means no limit.
     */
    public static String selectOldestTempEvents(int count) {
        return String.format(Locale.US, "SELECT %s, * FROM %s ORDER BY %s, %s ASC LIMIT %d",
                "rowid",
                TempEventTable.TABLE_NAME,
                TempEventTable.TIMESTAMP, "rowid",
                count);
    }

    /**
     * A null key lists every row, and a null value filters on key alone. Rows always come oldest
     * first by timestamp. The key, then the value, are bound as the query's parameters.
     */
    public static String buildPermEventsQuery(@Nullable String key, @Nullable String value) {
        if (key == null) {
            return String.format(Locale.US, "SELECT * FROM %s ORDER BY %s ASC",
                    PermEventTable.TABLE_NAME, PermEventTable.TIMESTAMP);
        }
        if (value != null) {
            return String.format(Locale.US, "SELECT * FROM %s " +
                            "WHERE %s = ? AND %s = ? ORDER BY %s ASC",
                    PermEventTable.TABLE_NAME,
                    PermEventTable.KEY,
                    PermEventTable.VALUE,
                    PermEventTable.TIMESTAMP);
        }
        return String.format(Locale.US, "SELECT * FROM %s " +
                        "WHERE %s = ? ORDER BY %s ASC",
                PermEventTable.TABLE_NAME,
                PermEventTable.KEY,
                PermEventTable.TIMESTAMP);
    }

    @Inject
    public EventDbHelper(@NonNull Context context) {
        // Passing null as the cursor factory keeps the framework's default cursors. The custom
        // error handler only logs, so a corrupted file is not deleted the way the framework's
        // default handler would delete it.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                Logger.logErrorMessage("EventDbHelper", "events db has been corrupted");
            }
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each index is created after its table, because CREATE INDEX needs the table to exist
        // already.
        db.execSQL(TempEventTable.CREATE_QUERY);
        db.execSQL(Index.TempEventTimestampIndex);
        db.execSQL(PermEventTable.CREATE_QUERY);
        db.execSQL(Index.PermEventTimestampIndex);
        db.execSQL(Index.PermEventKeyIndex);
        Logger.logDebug("EventDbHelper", "events db created");
    }

    /**
     * Neither hook changes an existing database, so an edit to the CREATE queries above takes
     * effect only in a database file created after the edit.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
