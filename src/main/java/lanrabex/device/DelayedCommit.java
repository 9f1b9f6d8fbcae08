/*
 * Debounces StorageConfig writes: each commit cancels any pending write and schedules a new one
 * delayMillis later on the dispatcher from HandlerProvider, so commits at 0 and 300 ms with a 500
 * ms delay give one write at 800 ms.
 */
package lanrabex.device;

import android.content.Context;

import androidx.annotation.NonNull;

import lanrabex.core.HandlerProvider;

public abstract class DelayedCommit extends StorageConfig {
    public final int delayMillis;
    public final HandlerProvider dispatcherSource;

    public final Runnable commitRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls the parent commit directly, because calling the overridden commit would only
            // reschedule this runnable.
            DelayedCommit.super.commit();
        }
    };

    public DelayedCommit(@NonNull final HandlerProvider dispatcherSource, @NonNull Context context, @NonNull String prefsName, final int delayMillis) {
        super(context, prefsName);
        this.dispatcherSource = dispatcherSource;
        this.delayMillis = delayMillis;
    }

    @Override
    public synchronized void commit() {
        dispatcherSource.getDispatcher().removeCallbacks(commitRunnable);
        dispatcherSource.getDispatcher().postDelayed(commitRunnable, delayMillis);
    }

    @Override
    public void commitSync() {
        super.commit();
    }
}
