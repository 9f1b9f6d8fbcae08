/*
 * Contract for showing a notification from a NotificationConfig and cancelling one by config, by
 * string id, or all at once.
 */
package lanrabex.notification;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.ui.notifications.NotificationConfig;

public interface NotificationDisplayer {
    void show(@NonNull NotificationConfig config);

    void cancel(@NonNull NotificationConfig config);

    void cancel(@NonNull String id);

    void cancelAll();
}
