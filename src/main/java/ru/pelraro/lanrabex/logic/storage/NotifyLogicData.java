/*
 * Stored record that pairs a notify message with its current processing state. Both the storage
 * key (the message id) and the timestamp come from the message.
 */
package ru.pelraro.lanrabex.logic.storage;

import androidx.annotation.NonNull;

import lanrabex.device.StorageItem;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyLogicData implements StorageItem, Gsonable {
    public NotifyGcmMessage message;
    /**
     * Defaults to INITIAL. getState also restores INITIAL if deserialization left the field null.
     */
    public NotifyLogicStateEnum state = NotifyLogicStateEnum.INITIAL;

    public NotifyLogicData() {
        /* required by JsonHelper */
    }

    public NotifyLogicData(@NonNull NotifyGcmMessage message) {
        this.message = message;
    }

    @Override
    public long getTimestamp() {
        // Reads through message, so it needs message to be set; the no-arg constructor leaves it
        // null.
        return message.timestamp;
    }

    @Override
    public String getKey() {
        return message.getMessageId();
    }

    @NonNull
    public NotifyLogicStateEnum getState() {
        if(state == null){
            state = NotifyLogicStateEnum.INITIAL;
        }

        return state;
    }

    @NonNull
    public NotifyGcmMessage getMessage() {
        return message;
    }
}
