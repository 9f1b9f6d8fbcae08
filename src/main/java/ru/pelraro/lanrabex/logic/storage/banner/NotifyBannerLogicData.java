/*
 * Stored record for banner messages. It adds no fields and, like its parent, is keyed by the
 * message id.
 */
package ru.pelraro.lanrabex.logic.storage.banner;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public class NotifyBannerLogicData extends NotifyLogicData {

    private NotifyBannerLogicData() {
        /* required by JsonHelper */
    }

    public NotifyBannerLogicData(@NonNull NotifyGcmMessage message) {
        super(message);
    }

    @Override
    public String getKey() {
        return message.getMessageId();
    }
}
