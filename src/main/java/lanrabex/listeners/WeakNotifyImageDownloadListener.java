/*
 * Delivers a ready bitmap, which may be null, to a weakly held ReadyListener on the main thread,
 * with the same pattern as the content receiver: it resolves the reference at call time, drops the
 * result if the listener was collected, and otherwise posts.
 */
package lanrabex.listeners;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import lanrabex.image.ReadyListener;
import lanrabex.session.Logger;

public class WeakNotifyImageDownloadListener implements ReadyListener {

    public final WeakReference<ReadyListener> listenerRef;
    public final Handler mainHandler;

    public WeakNotifyImageDownloadListener(ReadyListener listener) {
        listenerRef = new WeakReference<>(listener);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onReady(@Nullable final Bitmap bitmap) {
        final ReadyListener listener = listenerRef.get();
        if (listener == null) {
            Logger.logVerbose("WeakNotifyImageDownloadListener", "Release listener on weak reference");
            return;
        }

        // The posted task holds the listener strongly until it runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady(bitmap);
            }
        });
    }
}
