/*
 * Callback for a finished image; BatchListener treats null as failure.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public interface ReadyListener {

    void onReady(@Nullable Bitmap bitmap);

}
