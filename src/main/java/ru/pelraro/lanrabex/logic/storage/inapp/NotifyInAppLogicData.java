/*
 * Stored record for in-app messages. It extends the base record with fire-handler data,
 * event-handler data and the session id under which the record was built. The three-argument
 * constructor takes both handler objects from oldMessage, so tracking progress carries over into
 * the new record.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public class NotifyInAppLogicData extends NotifyLogicData {
    public NotifyFireHandlerData notifyFireHandlerData;
    public NotifyEventsHandlerData notifyEventsHandlerData;

    @Nullable
    public String lastSessionId = null;

    private NotifyInAppLogicData() {
        /* required by JsonHelper */
    }

    public NotifyInAppLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    public NotifyInAppLogicData(@NonNull NotifyGcmMessage message, @Nullable NotifyInAppLogicData oldMessage, @Nullable String sessionId) {
        this(message);
        this.lastSessionId = sessionId;
        if (oldMessage != null) {
            // These are reference assignments, so the old and new records share the same handler
            // objects.
            notifyFireHandlerData = oldMessage.notifyFireHandlerData;
            notifyEventsHandlerData = oldMessage.notifyEventsHandlerData;
        }
    }

    @Override
    public String getKey() {
        return message.getMessageId();
    }

    /**
     * Created on first use. fireImmediatelyMaxPeriod matters only then: a first call with 10
     * creates the data, and a later call with 20 returns the same object built with 10.
     */
    public NotifyFireHandlerData getOrCreateFireHandlerData(int fireImmediatelyMaxPeriod) {
        if(notifyFireHandlerData == null) {
            notifyFireHandlerData = new NotifyFireHandlerData(fireImmediatelyMaxPeriod);
        }

        return notifyFireHandlerData;
    }
}
