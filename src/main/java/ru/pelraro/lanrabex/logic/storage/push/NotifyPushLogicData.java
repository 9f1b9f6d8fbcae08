/*
 * A stored push record that adds three flags to the shared logic data; all three start false for a
 * new message.
 */
package ru.pelraro.lanrabex.logic.storage.push;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

/**
 * Push notification record with the flags its states keep across restarts.
 */
public class NotifyPushLogicData extends NotifyLogicData {
    /**
     * Set when the wait for content timed out; the notification is then shown without it.
     */
    public boolean ignoreContentDownload = false;
    /**
     * Set once the notification has been shown.
     */
    public boolean notifiedOnce = false;
    /**
     * Set once the expired TTL event has been sent.
     */
    public boolean ttlExpiredSend = false;

    private NotifyPushLogicData() {
        /* required by JsonHelper */
    }

    /**
     * The message handed to the superclass is kept in its message field, which getKey reads.
     */
    public NotifyPushLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    @Override
    public String getKey() {
        // The key is the push message id, so two records for the same id share one storage key.
        return message.getMessageId();
    }
}
