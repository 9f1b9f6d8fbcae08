/*
 * Callback for one received GCM message, which may be null.
 */
package lanrabex.cache;

import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Слушатель входящих GCM-сообщений
 */
public interface NotifyGcmListener {
    void onReceive(@Nullable NotifyGcmMessage message);
}
