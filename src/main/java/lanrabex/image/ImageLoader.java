/*
 * Image-loading contract with three operations. Single downloads report through a ReadyListener.
 * Cache lookups return a bitmap or null. Batches return a tracking key or null.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface ImageLoader extends lanrabex.core.Initializable {
    @Override
    void initialize();

    void downloadImage(@NonNull String fullUrl, @NonNull ReadyListener listener, @Nullable String consumer);

    @Nullable
    Bitmap getCachedBitmap(@Nullable String url, @Nullable String consumer);

    @Nullable
    String downloadBatch(@NonNull List<String> urls);
}
