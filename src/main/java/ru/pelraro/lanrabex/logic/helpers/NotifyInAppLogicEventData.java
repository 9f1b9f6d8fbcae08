/*
 * Holds one trigger event of an in-app: its name, optional value and timeout copied from the
 * message, and the time it fired, null until then. Instances compare by fire time.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyInAppLogicEventData implements Gsonable, Comparable {

    @NonNull
    public String name;

    @Nullable
    public Integer timeout;

    @Nullable
    public String value;

    @Nullable
    public Long firedTime;

    /**
     * A placeholder name keeps the non-null name rule; the other fields start null.
     */
    public NotifyInAppLogicEventData() {
        name = "EMPTY";
        timeout = null;
        value = null;
        firedTime = null;
    }

    public NotifyInAppLogicEventData(NotifyGcmMessage.InApp.TriggerEvent incomingEvent) throws NotifyGcmMessage.IllegalContentException {
        name = incomingEvent.getName();
        timeout = incomingEvent.getTimeout();
        value = incomingEvent.getValue();
        firedTime = null;
    }

    /**
     * Copies the trigger fields with a new fire time, leaving the source object unchanged.
     */
    public NotifyInAppLogicEventData(NotifyInAppLogicEventData that, @Nullable Long firedTime) {
        this.name = that.name;
        this.timeout = that.timeout;
        this.value = that.value;
        this.firedTime = firedTime;
    }

    @Override
    public int compareTo(Object o) {
        // Unfired events count as Long.MIN_VALUE, so they sort before every fired one; null
        // against 5000 gives a negative result.
        NotifyInAppLogicEventData that = (NotifyInAppLogicEventData) o;
        return Long.valueOf(firedTime != null? firedTime : Long.MIN_VALUE)
                .compareTo((that.firedTime != null? that.firedTime : Long.MIN_VALUE));
    }

}
