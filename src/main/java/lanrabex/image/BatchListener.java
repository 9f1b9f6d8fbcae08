/*
 * Tracks one image task inside a download batch, keyed by the batch uuid that is stored in the
 * field url. A failed image drops the whole batch and posts NOTIFY_DOWNLOAD_BATCH with false.
 */
package lanrabex.image;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import java.util.List;

import lanrabex.session.Logger;

public class BatchListener implements ReadyListener {
    public final String url;
    public final ImageDownloadTask download;
    public final NotifyImageLoader owner;

    public BatchListener(NotifyImageLoader owner, String url, ImageDownloadTask download) {
        this.owner = owner;
        this.url = url;
        this.download = download;
    }

    @Override
    public void onReady(@Nullable Bitmap bitmap) {
        final boolean hasError = bitmap == null;

        // Once the batch entry is removed, later successes in the same batch find no list and post
        // nothing.
        if (hasError) {
            owner.batchesByUuid.remove(url);
            owner.eventBus.post(lanrabex.bus.MessageHelper.createMessage(lanrabex.bus.MessageType
                    .NOTIFY_DOWNLOAD_BATCH, url, false));
            return;
        }


        // Each success removes its own task. The last removal empties the list and posts the batch
        // message with true.
        final List<ImageDownloadTask> tasks = owner.batchesByUuid.get(url);

        if (tasks != null) {
            if (!tasks.remove(download)) {
                Logger.logErrorFormatted("NotifyDownloadManagerImpl", "Not found %s in %s", download.url, url);
            } else {
                Logger.logVerboseFormat("NotifyDownloadManagerImpl", "Remove %s from %s queue", download.url, url);
            }

            if (tasks.isEmpty()) {
                owner.eventBus.post(lanrabex.bus.MessageHelper.createMessage(lanrabex.bus.MessageType.NOTIFY_DOWNLOAD_BATCH, url, true));
            }
        }
    }
}
