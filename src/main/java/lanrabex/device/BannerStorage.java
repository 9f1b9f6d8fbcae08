/*
 * Generic persistent map of timestamped objects, loaded lazily from one StorageConfig entry and
 * written back whole. Subclasses supply the keys, the format version, the maximum age and the
 * element class. Every public accessor first calls ensureLoaded(), which reads and filters the
 * stored array once, and each change rewrites the full array through save(). The items map and the
 * loaded flag are the shared in-memory state, and clear() resets both along with storage.
 */
package lanrabex.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lanrabex.session.ExceptionReporter;

import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Objects kept across restarts in a StorageConfig: a JSON array of the objects under
 * getStorageKey() and the format version under getVersionKey(). Stored data of another version, and
 * objects older than getMaxAge(), are dropped when loaded.
 */
public abstract class BannerStorage<T extends StorageItem> {
    private static final String TAG = "BannerStorage";

    public final StorageConfig storage;

    /**
     * Objects by key. Filled by ensureLoaded(); changes made here are written by save().
     */
    public final Map<String, T> items = new HashMap<>();

    public boolean loaded = false;

    public BannerStorage(@NonNull StorageConfig storage) {
        this.storage = storage;
    }

    @NonNull
    public abstract String getStorageKey();

    @NonNull
    public abstract String getVersionKey();

    public abstract int getVersion();

    public abstract long getMaxAge();

    @NonNull
    public abstract Class<T> getDataClass();

    public final void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before reading so a failed or partial load is not retried, and so the save() below
        // returns from its own ensureLoaded() call instead of recursing.
        loaded = true;
        String json = storage.getValue(getStorageKey());
        if (json == null) {
            return;
        }
        Integer version = storage.getIntegerValue(getVersionKey(), null);
        // A missing version also counts as a mismatch: both keys are removed and nothing is
        // loaded.
        if (version == null || version.intValue() != getVersion()) {
            storage.removeValue(getStorageKey()).removeValue(getVersionKey()).commit();
            return;
        }
        boolean dropped = false;
        long now = System.currentTimeMillis();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                try {
                    T item = JsonHelper.fromJson(array.getString(i), getDataClass());
                    // Only objects strictly older than getMaxAge() are dropped: with a max age of
                    // 1000 ms, an object 1001 ms old goes and one exactly 1000 ms old stays.
                    if (now - item.getTimestamp() > getMaxAge()) {
                        dropped = true;
                    } else {
                        items.put(item.getKey(), item);
                    }
                } catch (JsonParseException e) {
                    // Only this element is lost, and reading continues with the next one.
                    dropped = true;
                    ExceptionReporter.reportSilent(TAG, "Failed to read stored object of " + getStorageKey(), e);
                }
            }
        } catch (JSONException e) {
            // A JSONException, whether from the array itself or from getString, stops reading;
            // objects already read stay loaded.
            dropped = true;
            ExceptionReporter.reportSilent(TAG, "Failed to read stored objects of " + getStorageKey(), e);
        }
        if (dropped) {
            // Rewrites storage with just the kept objects, so dropped ones are not read again on
            // the next start.
            save();
        }
    }

    public final void save() {
        // Loads first, so saving before any read does not overwrite the stored objects with an
        // empty map.
        ensureLoaded();
        JSONArray array = new JSONArray();
        for (T item : items.values()) {
            array.put(JsonHelper.toJson(item));
        }
        // The version is written together with the array, so the next load accepts it.
        storage.putValue(getStorageKey(), array.toString()).putValue(getVersionKey(), getVersion()).commit();
    }

    /**
     * Stores the object under the key and saves.
     */
    public final void put(@NonNull String key, @NonNull T item) {
        ensureLoaded();
        items.put(key, item);
        save();
    }

    @Nullable
    public final T getItemState(@NonNull String key) {
        ensureLoaded();
        return items.get(key);
    }

    /**
     * Removes the object and saves, if it was stored.
     */
    public final void delete(@NonNull String key) {
        ensureLoaded();
        if (items.remove(key) != null) {
            save();
        }
    }

    public final void clear() {
        items.clear();
        loaded = true;
        // loaded stays true, so later calls use the now-empty map instead of reading again.
        storage.removeValue(getStorageKey()).removeValue(getVersionKey()).commit();
    }

    public final boolean isEmpty() {
        ensureLoaded();
        return items.isEmpty();
    }

    @NonNull
    public final Collection<T> getAll() {
        ensureLoaded();
        // A live view of the map, not a copy, so later changes show through it.
        return items.values();
    }
}
