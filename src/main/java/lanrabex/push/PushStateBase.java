/*
 * Shared base for push notification states, holding the push message data and settings and
 * deciding what happens once a message's time-to-live has passed. handleTtlExpired uses
 * isTtlExpired for the server TTL check and isShowExpired for the message's show_expired flag. It
 * records the expiry event at most once per message through the ttlExpiredSend flag in the push
 * data.
 */
package lanrabex.push;

import androidx.annotation.NonNull;

import dagger.Lazy;

import lanrabex.component.EventsStorage;
import lanrabex.notification.NotificationDisplayer;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public class PushStateBase {

    @NonNull
    public final NotifyPushLogicData pushData;

    @NonNull
    public final NotifyLogicState logicState;

    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;

    @NonNull
    public final Lazy<NotificationDisplayer> notificationCanceller;

    @NonNull
    public final Lazy<EventsStorage> eventTracker;

    public PushStateBase(@NonNull NotifyLogicData data,
                         @NonNull Lazy<NotifyApiSettings> apiSettings,
                         @NonNull Lazy<EventsStorage> analytics,
                         @NonNull Lazy<NotificationDisplayer> notificationCanceller,
                         @NonNull NotifyLogicState logicState) {
        this.apiSettings = apiSettings;
        this.eventTracker = analytics;
        this.notificationCanceller = notificationCanceller;
        // The data must be a NotifyPushLogicData, or this cast throws ClassCastException.
        pushData = (NotifyPushLogicData) data;
        this.logicState = logicState;
    }

    /**
     * Returns true only when the TTL has passed and the notification was cancelled; with
     * show_expired set to 1 it returns false and cancels nothing.
     */
    public boolean handleTtlExpired() {
        if (isTtlExpired()) {
            Logger.logDebug("NotifyPushStateBase", "Notification has been expired by ttl when show notification");
            if (!pushData.ttlExpiredSend) {
                eventTracker.get().collectEvent("NotifyMessageExpiredTtl", pushData.getState(), logicState.collectProps(),
                        pushData.message.getMetadataString(), logicState.getJobPriority());
                pushData.ttlExpiredSend = true;
            }
            boolean result;
            if (isShowExpired()) {
                result = false;
            } else {
                notificationCanceller.get().cancel(pushData.getKey());
                result = true;
            }
            if (result) {
                return true;
            }
        }
        return false;
    }

    public boolean isTtlExpired() {
        NotifyGcmMessage message = pushData.message;
        // A message without ttl never expires; otherwise the settings check issue time against
        // ttl, and a failed check counts as expired.
        if (message.ttl == null) {
            return false;
        }
        if (apiSettings.get().validateServerTTL(message.issue_time, message.ttl)) {
            return false;
        }
        return true;
    }

    public boolean isShowExpired() {
        int expired;
        try {
            Integer showExpired = pushData.message.getNotification().show_expired;
            // A missing show_expired reads as 0, so only an explicit 1 returns true; a message
            // without notification content logs an error and returns false.
            expired = showExpired == null ? 0 : showExpired;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            String messageSkip = "Notification %s not contains notification information";
            Logger.logErrorFormat("NotifyPushStateBase", e, messageSkip, pushData.getKey());
            return false;
        }
        if (expired == 1) {
            return true;
        }
        return false;
    }
}
