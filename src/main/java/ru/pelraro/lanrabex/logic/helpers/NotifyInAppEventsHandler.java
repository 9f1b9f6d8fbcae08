/*
 * Watches app events for one in-app message and decides when it may be shown. applyMessageSettings
 * binds the persisted event state and reads the trigger mode and track time. startListening then
 * registers for the trigger event names, or checks at once when there are none. Each foreground
 * event is recorded in handleEventWithName, the state is posted for saving, and tryFire asks
 * shouldFire, which either schedules a delayed recheck or lets tryFire post a fire message on the
 * bus. eventsHandlerData is the same object as inAppLogicData.notifyEventsHandlerData, so both
 * must be replaced together, as reset does.
 */
package ru.pelraro.lanrabex.logic.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.component.ListenerEntry;
import lanrabex.core.HandlerProvider;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyEventsHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public class NotifyInAppEventsHandler implements ListenerEntry {
    private static final String LOG = "NotifyInAppEventsHandler";

    public final NotifyGcmMessage message;
    public final NotifyInAppLogicData inAppLogicData;
    public final Lazy<MessageDispatcher> eventBusLazy;
    public final Lazy<EventsStorage> eventManagerLazy;
    public final Lazy<AppSessionProvider> sessionLazy;
    public final HandlerProvider dispatcherProvider;
    public final InAppFireConfig inAppConfig;

    /**
     * Set in applyMessageSettings from the constructor, so it is non-null once construction
     * succeeds.
     */
    public NotifyEventsHandlerData eventsHandlerData;

    public NotifyGcmMessage.InApp.TriggerMode triggerMode;
    /**
     * Largest allowed gap in milliseconds between the first fired trigger event and a fire.
     */
    public long maxTrackTime;

    public final NotifyLogicState stateHandler;

    /**
     * Names registered with the events storage; null means not registered, which startListening
     * and stopListening use as their guard.
     */
    public List<String> listenedEvents = null;

    public NotifyInAppEventsHandler(@NonNull NotifyInAppLogicData inAppLogicData,
                                    @NonNull NotifyLogicState stateHandler,
                                    @NonNull NotifyGcmMessage message,
                                    @NonNull Lazy<MessageDispatcher> eventBusLazy,
                                    @NonNull HandlerProvider dispatcherProvider,
                                    @NonNull Lazy<EventsStorage> eventManagerLazy,
                                    @NonNull Lazy<AppSessionProvider> sessionLazy,
                                    @NonNull InAppFireConfig inAppConfig)
            throws NotifyGcmMessage.IllegalContentException {

        this.inAppLogicData = inAppLogicData;
        this.message = message;
        this.eventBusLazy = eventBusLazy;

        this.stateHandler = stateHandler;
        this.dispatcherProvider = dispatcherProvider;
        this.eventManagerLazy = eventManagerLazy;
        this.sessionLazy = sessionLazy;
        this.inAppConfig = inAppConfig;

        // Must run before startListening or shouldFire, since both read eventsHandlerData and
        // triggerMode.
        applyMessageSettings(message);
    }

    public void startListening() throws NotifyGcmMessage.IllegalContentException {
        // Drops any earlier subscription so the handler is not registered twice.
        if (listenedEvents != null) {
            stopListening();
        }
        // With no ordered trigger events nothing is subscribed; tryFire may show at once or
        // schedule a delayed recheck.
        if (eventsHandlerData.orderedEvents.isEmpty()) {
            tryFire();
            return;
        }
        listenedEvents = new ArrayList<String>();
        // The names come from the message's trigger events, not from the stored ordered events.
        List<NotifyGcmMessage.InApp.TriggerEvent> triggerEvents = message.getInApp().getTriggerEvents();
        for (NotifyGcmMessage.InApp.TriggerEvent triggerEvent : triggerEvents) {
            listenedEvents.add(NotifyGcmMessage.requireString(triggerEvent.name, "TriggerEventName"));
        }
        eventManagerLazy.get().addListener(listenedEvents, this);
        Logger.logVerboseFormat(LOG, "Start listening events %s", Arrays.toString(listenedEvents.toArray()));
    }

    public void stopListening() {
        if (listenedEvents == null) {
            return;
        }
        eventManagerLazy.get().removeEventList(listenedEvents, this);
        Logger.logVerboseFormat(LOG, "Stop listening events %s", Arrays.toString(listenedEvents.toArray()));
        listenedEvents = null;
    }

    /**
     * Returns true when the in-app may show now. It first takes the latest of: each trailing fired
     * event's firedTime plus timeout, the time the show-count window frees a slot, the last global
     * show plus the global timeout, and the last fire plus delayMillis. If that lies ahead it
     * posts tryFire after the gap and returns false; otherwise it checks track time and trigger
     * mode.
     */
    public boolean shouldFire() {
        NotifyEventsHandlerData data = eventsHandlerData;
        // collect the trailing run of fired events
        List<NotifyInAppLogicEventData> lastFiredEvents = new ArrayList<NotifyInAppLogicEventData>();
        // Walks back from the end while firedTime is set, so fired times [t1, null, t3, t4]
        // collect only t4 and t3.
        for (int index = data.orderedEvents.size() - 1;
             index >= 0 && data.orderedEvents.get(index).firedTime != null; index--) {
            lastFiredEvents.add(data.orderedEvents.get(index));
        }
        // get last event fired time
        long lastEventFired = 0;
        for (NotifyInAppLogicEventData lastFiredEvent: lastFiredEvents) {
            // Example: firedTime 10000 and timeout 500 give 10500; the largest such sum wins.
            long lastFiredTime = (lastFiredEvent.firedTime == null) ? 0 : lastFiredEvent.firedTime;
            lastFiredTime += (lastFiredEvent.timeout == null) ? 0 : lastFiredEvent.timeout;
            if (lastFiredTime > lastEventFired) {
                lastEventFired = lastFiredTime;
            }
        }

        long readyForOutMax;
        // This call also prunes expired timestamps, so the sizes read below see the pruned
        // history.
        long readyForOutMinDelta = calculateMillisLeftToWin(inAppConfig.windowMillis, inAppConfig.fireHandlerData.timestamps.size());

        readyForOutMax = Math.max(readyForOutMinDelta, getNotifyApiSettings().getLastShowInApp()
                + getNotifyApiSettings().getInAppGlobalShowTimeout());

        long readyForOutInMinShowTimeout;
        // With no fire history there is no last show, so only the global and window limits apply.
        if (inAppConfig.fireHandlerData.timestamps.size() == 0) {
            readyForOutInMinShowTimeout = 0;
        } else {
            readyForOutInMinShowTimeout = (inAppConfig.fireHandlerData.timestamps.getLast() == null) ? 0 : inAppConfig.fireHandlerData.timestamps.getLast();
        }
        readyForOutMax = Math.max(readyForOutInMinShowTimeout + inAppConfig.delayMillis, readyForOutMax);
        // Example: latest allowed time 20000 and now 18000 give a delay of 2000 ms.
        final long delay = Math.max(lastEventFired, readyForOutMax) - System.currentTimeMillis();
        if (delay > 0) {
            Logger.logVerboseFormat(LOG, "Delay recheck inapp %s with timeout %s", message.getMessageId(), delay);
            // The recheck runs tryFire again, which recomputes every limit from the current state.
            dispatcherProvider.getDispatcher().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryFire();
                }
            }, delay);
            return false;
        }
        if (eventsHandlerData.orderedEvents.isEmpty()) {
            Logger.logDebugFormat(LOG, "Fire inapp %s because trigger events is empty", message.getMessageId());
            return true;
        }
        long currentTime = System.currentTimeMillis();

        // Cached on the stored data as the first event in order that has a firedTime; if none has
        // fired it stays 0, so the track-time check below fails.
        if (eventsHandlerData.firstEventFiredTime == null) {
            eventsHandlerData.firstEventFiredTime = 0L;
            for (NotifyInAppLogicEventData orderedEvent : eventsHandlerData.orderedEvents) {
                if (orderedEvent.firedTime != null) {
                    eventsHandlerData.firstEventFiredTime = orderedEvent.firedTime;
                    break;
                }
            }
        }

        // Example: first event at 1000, now 3602000 and the default 3600000 give 3601000 elapsed,
        // so the show is refused.
        if (currentTime - eventsHandlerData.firstEventFiredTime > maxTrackTime) {
            Logger.logDebugFormat(LOG, "Failed to show inapp %s because maxTrackTime exceeded", message.getMessageId());
            return false;
        }

        // ANY fires once isLastEventFired holds, ALL once isAllEventsFired holds; any other mode
        // falls through to false.
        if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ANY && eventsHandlerData.isLastEventFired()) {
            Logger.logDebugFormat(LOG, "Fire inapp %s in mode %s because at least one event fired", message.getMessageId(), triggerMode);
            return true;
        }
        if (triggerMode == NotifyGcmMessage.InApp.TriggerMode.ALL && eventsHandlerData.isAllEventsFired()) {
            Logger.logDebugFormat(LOG, "Fire inapp %s in mode %s because all event fired", message.getMessageId(), triggerMode);
            return true;
        }

        return false;
    }

    /**
     * Discards recorded event progress: unsubscribes, replaces the stored event data in
     * inAppLogicData and in this handler together, posts the update for saving and subscribes
     * again. Content errors are reported silently, not thrown.
     */
    @SuppressWarnings("WeakerAccess")
    public void reset() {
        Logger.logDebugFormat(LOG, "Reset event for %s inapp", message.getMessageId());

        try {
            stopListening();

            inAppLogicData.notifyEventsHandlerData = null;
            eventsHandlerData = new NotifyEventsHandlerData(inAppLogicData.message);
            inAppLogicData.notifyEventsHandlerData = eventsHandlerData;
            stateHandler.postUpdateData();

            startListening();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            ExceptionReporter.reportSilentFormat(LOG, e, "Wrong message %s", e);
        }
    }

    /**
     * Records a trigger event, but only while the app session is in the foreground. The session id
     * passed to markEventFired lets it detect a session change; on WrongSessionException the
     * progress is reset and the same event is handled again against the fresh data. Every recorded
     * event is posted for saving and followed by a fire check.
     */
    @Override
    public void handleEventWithName(@NonNull String name, @Nullable String value, @Nullable Long timestamp) {
        if (!sessionLazy.get().getSession().foreground) {
            return;
        }

        String applicationSessionId = null;
        try {
            Integer trackSingleSession = message.getInApp().track_single_session;
            // A null setting counts as single-session tracking; any other value than 1 passes no
            // session id.
            if (trackSingleSession == null || trackSingleSession == 1) {
                applicationSessionId = sessionLazy.get().getSession().getId();
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            ExceptionReporter.reportSilent(LOG, "Failed get inapp in NotifyInAppEventsHandler", e);
        }

        try {
            eventsHandlerData.markEventFired(name, value, timestamp, applicationSessionId);
        } catch (NotifyEventsHandlerData.WrongSessionException ignored) {
            Logger.logVerboseFormat(LOG, "Drop inapp %s event stats, because session changed", message.getMessageId());
            reset();
            handleEventWithName(name, value, timestamp);
            return;
        }
        stateHandler.postUpdateData();
        tryFire();
    }

    /**
     * Final because the constructor calls it. Creates the stored event data when absent and shares
     * it with this handler. A missing trigger_mode is written back into the message as ALL, and a
     * max_track_time that is null, zero or negative becomes 3600000 ms.
     */
    public final void applyMessageSettings(NotifyGcmMessage message) throws NotifyGcmMessage.IllegalContentException {
        if (inAppLogicData.notifyEventsHandlerData == null) {
            inAppLogicData.notifyEventsHandlerData = new NotifyEventsHandlerData(inAppLogicData.message);
        }
        eventsHandlerData = inAppLogicData.notifyEventsHandlerData;

        final NotifyGcmMessage.InApp inAppData = message.getInApp();

        if (inAppData.trigger_mode == null) {
            inAppData.trigger_mode = NotifyGcmMessage.InApp.TriggerMode.ALL;
        }

        triggerMode = inAppData.trigger_mode;
        Integer localTrackTime = message.getInApp().max_track_time;
        // defaults to one hour
        maxTrackTime = (localTrackTime != null) &&  (localTrackTime > 0) ? localTrackTime : 3600000L;
    }

    /**
     * Posts NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE with the message id when shouldFire allows; a
     * false result may already have scheduled a later retry.
     */
    public final void tryFire() {
        if (shouldFire()) {
            Logger.logVerboseFormat(LOG, "Report complete inapp events %s. Trigger mode: %s", message.getMessageId(), triggerMode);
            eventBusLazy.get().post(MessageHelper.createMessage(MessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE, message.getMessageId()));
        }
    }

    /**
     * Returns the absolute time the fire history frees a slot, or 0. It acts only when the fire
     * count has reached a non-zero limit, then drops timestamps older than windowMillis from the
     * front and returns oldest plus window if still at the limit. Example: limit 2, window 60000,
     * timestamps [100000, 130000], now 150000: none expire, so the result is 160000.
     */
    private long calculateMillisLeftToWin(long windowMillis, int eventsInWindow) {
        if (eventsInWindow > 0 && eventsInWindow >= inAppConfig.fireHandlerData.limit && inAppConfig.fireHandlerData.limit != 0) {
            long nowTime = System.currentTimeMillis();
            while (!inAppConfig.fireHandlerData.timestamps.isEmpty()) {
                long sinceFire = nowTime - inAppConfig.fireHandlerData.timestamps.peekFirst();
                if (sinceFire < 0) {
                    // a timestamp lies in the future: drop the whole window
                    inAppConfig.fireHandlerData.timestamps.clear();
                    return 0;
                }
                if (sinceFire <= windowMillis) {
                    break;
                }
                inAppConfig.fireHandlerData.timestamps.removeFirst();
            }
            if (inAppConfig.fireHandlerData.timestamps.size() == inAppConfig.fireHandlerData.limit) {
                return inAppConfig.fireHandlerData.timestamps.peekFirst() + windowMillis;
            } else {
                return 0;
            }
        }
        return 0;
    }

    private NotifyApiSettings getNotifyApiSettings() {
        return inAppConfig.apiSettingsLazy.get();
    }

}
