/*
 * Wraps a DiskLruCache that keeps one value per entry as the backing store for ResourceCache.
 * Reads go through get, which returns a stream over the stored bytes. Writes go through put, which
 * returns an Editor: the caller fills its stream, then either commits or aborts. If the cache
 * could not be opened, the field stays null and every call returns null instead of throwing. I/O
 * errors are logged and turned into null results.
 */
package lanrabex.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import lanrabex.session.Logger;

public class DiskResourceCache implements lanrabex.cache.ResourceCache {
    private static final String TAG = "DiskCache";
    @Nullable
    public final DiskLruCache cache;

    @Inject
    public DiskResourceCache(@NonNull lanrabex.device.InstanceInfo config) {
        DiskLruCache disk = null;
        try {
            // Arguments are the directory, app version 0, one value per entry and the maximum size
            // in bytes. An IOException leaves disk null, and that null is stored in the field.
            disk = DiskLruCache.open(config.getCacheFolder(), 0, 1, 10311680L);
        } catch (IOException e) {
            lanrabex.session.Logger.logError(TAG, "Failed to init disk cache", e);
        }
        this.cache = disk;
    }

    @Override
    @Nullable
    public InputStream get(@NonNull String url) {
        if (cache == null) {
            return null;
        }
        // get and put hash keys the same way, so a key stored by put is found again by get.
        final String hashedKey = ru.pelraro.notify.core.utils.AppUtils.hash(url);
        try {
            final InputStream stream;
            final DiskLruCache.Snapshot item = cache.get(hashedKey);
            if (item != null) {
                Logger.logVerboseFormat(TAG, "Cached item found for key: %s", url);
                // Index 0 is the only value slot, because the cache was opened with one value per
                // entry.
                stream = item.getInputStream(0);
            } else {
                Logger.logDebugFormat(TAG, "Cached item not found for key: %s", url);
                return null;
            }
            return stream;
        } catch (IOException e) {
            Logger.logErrorFormat(TAG, e, "Failed to get cached item for key: %s", url);
            return null;
        }
    }

    @Nullable
    @Override
    public Editor put(@NonNull final String key) {
        if (cache == null) {
            return null;
        }
        final String hashedKey = ru.pelraro.notify.core.utils.AppUtils.hash(key);
        try {
            // DiskLruCache returns null while another edit on the same key is still open, so
            // concurrent writers get no Editor.
            final DiskLruCache.Editor editor = cache.edit(hashedKey);
            if (editor == null) {
                Logger.logErrorFormatted(TAG, "Editor is in use for key: %s", key);
                return null;
            }
            final OutputStream stream = editor.newOutputStream(0);
            return new Editor() {
                @Override
                public OutputStream getStream() {
                    return stream;
                }

                @Nullable
                @Override
                public InputStream commit() {
                    try {
                        // The stream is closed before the commit so all written bytes reach the
                        // file that commit publishes.
                        stream.close();
                        editor.commit();
                        Logger.logVerboseFormat(TAG, "Item cached for key: %s", key);
                        // The entry is read back so the caller gets a stream of exactly what was
                        // stored, or null if it has already been evicted.
                        final DiskLruCache.Snapshot item = cache.get(hashedKey);
                        return (item == null) ? null : item.getInputStream(0);
                    } catch (IOException e) {
                        Logger.logErrorFormat(TAG, e, "Failed to commit cache item for key: %s", key);
                        abort();
                    }
                    return null;
                }

                @Override
                public void abort() {
                    // Also removes the key, so an aborted write discards any earlier value for it
                    // as well.
                    editor.abortUnlessCommitted();
                    try {
                        stream.close();
                        final boolean result = cache.remove(hashedKey);
                        Logger.logVerboseFormat(TAG, "Drop cache item result: %s for key: %s", result, key);
                    } catch (IOException e) {
                        Logger.logErrorFormat(TAG, e, "Failed to close cache item stream for key: %s", key);
                    }
                }
            };
        } catch (IOException e) {
            Logger.logErrorFormat(TAG, e, "Failed to open cache editor for key: %s", key);
        }
        return null;
    }
}
