/*
 * Buffers setting changes in memory over a private SharedPreferences file and flushes them through
 * one editor. Every public method is synchronized on the instance, so puts, reads and commits
 * never interleave. Reads look in the buffer first and fall back to the file. Buffers belong to
 * one instance, so two StorageConfig objects over the same file do not see each other's unwritten
 * changes.
 */
package lanrabex.device;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value settings kept in one SharedPreferences file. putValue and removeValue only record the
 * change and return this store, so calls can be chained; reads see recorded changes at once.
 * commit() writes the recorded changes, commitSync() writes them and waits for the disk.
 */
public class StorageConfig {
    public final SharedPreferences preferences;

    /**
     * Changes not written yet. A null value marks a removed key.
     */
    public final Map<String, Object> changes = new HashMap<>();

    public StorageConfig(@NonNull Context context, @NonNull String prefsName) {
        this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @NonNull
    public synchronized StorageConfig putValue(@NonNull String key, @Nullable String value) {
        changes.put(key, value);
        return this;
    }

    @NonNull
    public synchronized StorageConfig putValue(@NonNull String key, int value) {
        changes.put(key, value);
        return this;
    }

    @NonNull
    public synchronized StorageConfig putValue(@NonNull String key, long value) {
        changes.put(key, value);
        return this;
    }

    @NonNull
    public synchronized StorageConfig removeValue(@NonNull String key) {
        changes.put(key, null);
        return this;
    }

    /**
     * Any stored value as text, so a number stored by putValue(String, long) reads as its digits.
     */
    @Nullable
    public synchronized String getValue(@NonNull String key) {
        Object value = readValue(key);
        return value == null ? null : value.toString();
    }

    /**
     * The stored number, or defaultValue when the key is absent or holds text.
     */
    @Nullable
    public synchronized Long getLongValue(@NonNull String key, @Nullable Long defaultValue) {
        Object value = readValue(key);
        // An int stored by putValue(String, int) widens to Long here, so both number types can be
        // read.
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : defaultValue;
    }

    /**
     * The stored number, or defaultValue when the key is absent or holds text.
     */
    @Nullable
    public synchronized Integer getIntegerValue(@NonNull String key, @Nullable Integer defaultValue) {
        Object value = readValue(key);
        // A stored long is narrowed by intValue(), so 4294967297 reads as 1.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public synchronized void commit() {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        write().apply();
    }

    public synchronized void commitSync() {
        write().commit();
    }

    @Nullable
    private Object readValue(@NonNull String key) {
        // containsKey is used instead of a null check, so a recorded removal hides the stored
        // value.
        if (changes.containsKey(key)) {
            return changes.get(key);
        }
        return preferences.getAll().get(key);
    }

    /**
     * Moves the recorded changes into an editor; the caller applies or commits it.
     */
    @NonNull
    private SharedPreferences.Editor write() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            Object value = change.getValue();
            if (value == null) {
                editor.remove(change.getKey());
            } else if (value instanceof Integer) {
                editor.putInt(change.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(change.getKey(), (Long) value);
            } else {
                // Only String values reach this branch, since the putValue overloads accept only
                // String, int and long.
                editor.putString(change.getKey(), value.toString());
            }
        }
        // Cleared once copied into the editor, so reads fall back to the preferences, which
        // apply() and commit() update in memory straight away.
        changes.clear();
        return editor;
    }
}
