/*
 * Memory LRU of bitmaps keyed by URL; entry weight is byte count divided by 1024, so kilobytes.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(NotifyImageLoader owner, int maxSize) {
        super(maxSize);
    }

    @Override
    public int sizeOf(@NonNull String key, @NonNull Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
