/*
 * StorageConfig variant whose commit() is deferred: it posts the parent's write to a Handler, so
 * the caller never waits on it.
 */
package lanrabex.core;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import lanrabex.device.StorageConfig;

/**
 * Settings of the core state ("NOTIFY_DEBUG_SETTINGS") whose commit() writes on the given Handler.
 */
public class HandlerNotifier extends StorageConfig {
    public final Handler handler;

    public final Runnable commitRunnable = new Runnable() {
        @Override
        public void run() {
            // One shared Runnable is posted again by each commit(); a run after the first finds no
            // recorded changes and writes an empty edit.
            HandlerNotifier.super.commit();
        }
    };

    public HandlerNotifier(@NonNull Handler handler, @NonNull Context context) {
        super(context, "NOTIFY_DEBUG_SETTINGS");
        this.handler = handler;
    }

    @Override
    public void commit() {
        handler.post(commitRunnable);
    }
}
