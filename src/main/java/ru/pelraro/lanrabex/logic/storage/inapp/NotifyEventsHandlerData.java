/*
 * Tracks which trigger events of an in-app message have fired. orderedEvents starts with one
 * unfired entry per trigger event. markEventFired replaces the matching entry with a copy that
 * carries a fire time, then re-sorts the list. isAllEventsFired and isLastEventFired inspect only
 * the first and last entries, so what they mean depends on the ordering defined by
 * NotifyInAppLogicEventData's compareTo.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lanrabex.session.Logger;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.InApp.TriggerEvent;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppLogicEventData;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyEventsHandlerData implements Gsonable {
    public final List<NotifyInAppLogicEventData> orderedEvents;
    /**
     * Bound by the first markEventFired call that passes a non-null session id. Any later,
     * different id is rejected.
     */
    public String sessionId;
    /**
     * Reset to null on every successful markEventFired and not assigned anywhere else in this
     * class.
     */
    public Long firstEventFiredTime = null;
    public String messageId;

    private NotifyEventsHandlerData() {
        /* required by JsonHelper */
        this.orderedEvents = new ArrayList<>();
    }

    public NotifyEventsHandlerData(NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        // getInApp may throw IllegalContentException, which propagates out of the constructor.
        List<TriggerEvent> events = message.getInApp().getTriggerEvents();

        this.orderedEvents = new ArrayList<>();
        for(TriggerEvent e : events){
            orderedEvents.add(new NotifyInAppLogicEventData(e));
        }
        this.messageId = message.getMessageId();
    }

    public boolean isAllEventsFired() {
        // An empty list counts as all fired but not as last fired. With no trigger events,
        // isAllEventsFired is true and isLastEventFired is false.
        if (orderedEvents.size() == 0) {
            return true;
        }

        return orderedEvents.get(0).firedTime != null;
    }

    public boolean isLastEventFired() {
        if (orderedEvents.size() == 0) {
            return false;
        }

        return orderedEvents.get(orderedEvents.size() - 1).firedTime != null;
    }

    public boolean markEventFired(@NonNull String eventName, @Nullable String eventValue, @Nullable Long eventTime, @Nullable String sessionId) throws WrongSessionException {
        // A null session id skips the session check entirely and leaves the bound id unchanged.
        if (sessionId != null) {
            if (this.sessionId == null) {
                this.sessionId = sessionId;
            } else if (!(TextUtils.equals(this.sessionId, sessionId))) {
                throw new WrongSessionException();
            }
        }

        int eventIdx = -1;
        // Picks the first entry whose name matches. An empty or null eventValue matches any value;
        // otherwise the values must be equal. For entries ("open","a") and ("open","b"),
        // ("open","b") gives index 1 and ("open",null) gives index 0. Entries that already fired
        // can match again and get a new time.
        for (int i = 0; i < orderedEvents.size(); i++) {
            NotifyInAppLogicEventData e = orderedEvents.get(i);
            if (e.name != null && e.name.equals(eventName)) {
                if (TextUtils.isEmpty(eventValue) || (e.value != null && e.value.equals(eventValue))) {
                    eventIdx = i;
                    break;
                }
            }
        }

        if (eventIdx < 0) {
            Logger.logDebugFormat("NotifyEventsHandlerData", "Not find event %s for %s", eventName, messageId);
            return false;
        }

        // The entry is removed and a new fired copy is appended, rather than changed in place.
        NotifyInAppLogicEventData eventData = orderedEvents.remove(eventIdx);

        // When no time is given, the current wall-clock milliseconds are used.
        if (eventTime == null) {
            eventTime = System.currentTimeMillis();
        }
        orderedEvents.add(new NotifyInAppLogicEventData(eventData, eventTime));

        // These flags are computed before the sort below, so they reflect the unsorted list.
        Logger.logDebugFormat("NotifyEventsHandlerData", "Find event %s for %s. All Event Fired: %s, Contains fired event: %s", eventName, messageId, isAllEventsFired(), isLastEventFired());

        // Re-sorting restores the order that the first-entry and last-entry checks depend on.
        Collections.sort(orderedEvents);

        firstEventFiredTime = null;

        return true;
    }

    public static final class WrongSessionException extends Exception {
    }

    @NonNull
    @Override
    public String toString() {
        return Arrays.toString(orderedEvents.toArray());
    }
}
