/*
 * Removes its URL's task from the loader's downloadsByUrl when onReady fires, with or without a
 * bitmap, so later requests create a new task.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public class DownloadCleanupListener implements ReadyListener {
    public final String url;
    public final NotifyImageLoader owner;

    public DownloadCleanupListener(NotifyImageLoader owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onReady(@Nullable Bitmap bitmap) {
        this.owner.downloadsByUrl.remove(this.url);
    }
}
