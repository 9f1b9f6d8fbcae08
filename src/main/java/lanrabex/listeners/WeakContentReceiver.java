/*
 * Relays each incoming message to a wrapped listener by posting a task to the main looper. The
 * weak lookup happens when onReceive is called, not when the task runs, and a cleared reference
 * drops the message after a verbose log.
 */
package lanrabex.listeners;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import lanrabex.cache.NotifyGcmListener;
import lanrabex.session.Logger;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Доставляем сообщения листенеру в главном потоке
 *
 * Ссылку на листенер используем как {@link WeakReference}, тогда GC сборщик
 * утилизирует ее, если листенер прибили
 */
public class WeakContentReceiver implements NotifyGcmListener {
    public final WeakReference<NotifyGcmListener> listenerRef;
    public final Handler mainHandler;

    public WeakContentReceiver(@NonNull NotifyGcmListener listener) {
        listenerRef = new WeakReference<>(listener);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onReceive(@Nullable final NotifyGcmMessage message) {
        final NotifyGcmListener listener = listenerRef.get();
        if (listener == null) {
            Logger.logVerbose("WeakContentReceiverImpl", "Release listener on weak reference");
            return;
        }

        // The task captures the strong local reference, so the listener stays reachable until the
        // task runs. Posting is asynchronous even when onReceive is already on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReceive(message);
            }
        });
    }
}
