/*
 * Builds the body of an events upload from events held in EventsStorage and keeps it so that a
 * retry over the same events can reuse it. getPostData loads events through loadEvents, splits
 * them into EventStorage groups with filterEvents, and serializes those groups to UTF-8 JSON with
 * serializeGroups. When the bytes reach 500000, it loads fewer events and tries again, for up to
 * 100 rounds. parseJsonAnswer copies pendingEvents into sentEvents only on an OK answer. execute
 * turns an EmptyEventsException into an empty OK response.
 */
package ru.pelraro.lanrabex.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lanrabex.component.AppResources;
import lanrabex.component.EventsStorage;
import lanrabex.device.InstanceInfo;
import lanrabex.device.StorageConfig;
import lanrabex.events.EventStorage;
import lanrabex.session.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.requests.response.EventsApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyApiResponseBase;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.requests.ConstantRequestData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public class EventsApiRequest extends NotifyApiRequest {

    /**
     * Events behind the last prepared body. They are handed back to loadEvents as the reusable
     * list and compared by identity to decide whether preparedJson still matches.
     */
    @Nullable
    public List<Event> pendingEvents;

    /**
     * UTF-8 JSON built from pendingEvents. It is only returned again while storage hands back that
     * same list object.
     */
    @Nullable
    public byte[] preparedJson;

    @NonNull
    public final NotifyApiSettings settings;
    @NonNull
    public final EventsStorage eventsStorage;
    @NonNull
    public final AppResources appResources;

    /**
     * Set by parseJsonAnswer to the pendingEvents of the request the server accepted. It is
     * volatile, so a write here is visible to reads on other threads.
     */
    @Nullable
    public volatile List<Event> sentEvents;

    public EventsApiRequest(@NonNull InstanceInfo deviceInfo,
                            @NonNull NetworkManager requestExecutor,
                            @NonNull AppResources appResources,
                            @NonNull CoreState coreState,
                            @NonNull NotifyApiSettings settings,
                            @NonNull EventsStorage eventsStorage) {
        super(deviceInfo, requestExecutor, coreState, new ConstantRequestData("events", null));
        this.appResources = appResources;
        this.settings = settings;
        this.eventsStorage = eventsStorage;
    }

    @NonNull
    @Override
    public String getApiNameForStatistics() {
        return "events";
    }

    @Override
    public String getMethodName() {
        // For an instance id "abc" this gives "instance/abc/events".
        return String.format("%s/%s/%s", "instance", deviceInfo.getId(), "events");
    }

    @Nullable
    @Override
    public byte[] getPostData() throws ClientException {
        // A limit of 50 asks storage for 500 events, a limit of 800 asks for 800, and no limit
        // asks for 500.
        final Integer maxEventsCount = settings.getMaxEventsPerUpload();
        // Load no less events than we can send
        int minEventsCountToRequest = (maxEventsCount == null ? 500 : Math.max(500, maxEventsCount));
        // Throws EmptyEventsException when storage has nothing. Passing pendingEvents lets the
        // identity check below detect an unchanged batch.
        List<Event> dbEvents = loadEvents(minEventsCountToRequest, pendingEvents);
        // Reference equality, not list equality: the cache is reused only when storage returned
        // the very list object it was given.
        if (dbEvents == pendingEvents && preparedJson != null) {
            Logger.logVerboseFormat("EventsApiRequest", "Use already prepared json (events (size: %d) are equal)", pendingEvents.size());
            return preparedJson;
        }

        // Both caches are dropped before rebuilding, so a failure below cannot leave a body paired
        // with the wrong events.
        this.pendingEvents = null;
        this.preparedJson = null;

        // Up to the server's limit of events per upload: a limit of 50 gives 50, and with no limit
        // this is 200.
        final int eventsCountToUpload = (maxEventsCount == null ? 200 : maxEventsCount);
        final boolean aggregationEnabled = settings.isFeatureEnabled("notify_use_aggregation");
        final Long eventsSplitInterval = settings.getEventsSplitInterval();

        // Each round either returns, throws, or loads a smaller batch, so the loop is bounded at
        // 100 rounds.
        for (int i = 0; i < 100; i++) {
            Logger.logVerboseFormat("EventsApiRequest", "Query events params (to request: %d, to upload: %d, split: %s, aggregation: %s)",
                    minEventsCountToRequest, eventsCountToUpload, eventsSplitInterval, aggregationEnabled);
            final LinkedList<Event> selectedEvents = new LinkedList<>();
            final LinkedList<Event> rejectedEvents = new LinkedList<>();

            final Collection<EventStorage> eventStorages;
            // filterEvents reads the first element, so an empty list must never reach it.
            if (dbEvents.isEmpty()) {
                eventStorages = Collections.emptyList();
            } else {
                eventStorages = filterEvents(dbEvents, eventsCountToUpload, aggregationEnabled, eventsSplitInterval,
                        selectedEvents, rejectedEvents);
            }
            if (eventStorages.isEmpty()) {
                throw new IllegalArgumentException("Groups can't be empty");
            }

            try {
                final byte[] postData = serializeGroups(eventStorages);
                // Only the events actually grouped (selectedEvents) are cached as pendingEvents.
                // Events rejected over the upload limit are not.
                if (postData.length < 500000) {
                    pendingEvents = selectedEvents;
                    preparedJson = postData;
                    return postData;
                }

                // The batch shrinks at least by half. For example, 1300000 bytes gives max(2, 2) =
                // 2, so 500 becomes 250. 2600000 bytes gives 5, so 500 becomes 100.
                final int kCoef = Math.max(postData.length / 500000, 2);
                final int minEventsCount = minEventsCountToRequest / kCoef;
                // Stored back so that the log line and later rounds start from the reduced count.
                minEventsCountToRequest = minEventsCount;
                // Integer division reaches zero once the count is smaller than the divisor, for
                // example 1 / 2. At that point nothing smaller can be tried.
                if (minEventsCount == 0) {
                    throw new ClientException("Failed to adjust json size", ClientException.ErrorType.DEFAULT);
                }

                // null is passed, so storage returns a fresh list for the smaller batch, and the
                // next round serializes it.
                dbEvents = loadEvents(minEventsCount, null);
                Logger.logDebugFormat("EventsApiRequest", "Json data size: %d (max: %d, max count: %d)", postData.length, 500000, minEventsCount);
            } catch (JSONException exception) {
                throw new ClientException(exception);
            } catch (UnsupportedEncodingException exception) {
                throw new ClientException(exception.toString(), ClientException.ErrorType.DEFAULT);
            }
        }

        throw new ClientException("Failed to adjust json size (after all iterations)", ClientException.ErrorType.DEFAULT);
    }

    @Override
    public ResponseBase parseJsonAnswer(String responseJson) throws JsonParseException {
        final EventsApiResponse response = JsonHelper.fromJson(responseJson, EventsApiResponse.class);
        // Failed answers leave sentEvents unchanged, so events are only marked as sent after the
        // server accepts them.
        if (response.isOk()) {
            this.sentEvents = pendingEvents;
        }
        return response;
    }

    @NonNull
    @Override
    public ResponseBase execute() throws NoSuchAlgorithmException, IllegalArgumentException, ClientException, ServerException, IOException {
        try {
            return (EventsApiResponse) super.execute();
        } catch (EmptyEventsException ignored) {
            // return an empty successful response if there are no events
            final EventsApiResponse response = new EventsApiResponse();
            response.status = NotifyApiResponseBase.Status.OK;
            response.request = this;
            return response;
        }
    }

    @NonNull
    public final List<Event> loadEvents(int minEventsCount, @Nullable List<Event> reusableEvents) throws EmptyEventsException {
        // An empty result becomes EmptyEventsException, so callers of loadEvents never receive an
        // empty list.
        final List<Event> temporaryEvents = eventsStorage.queryTemporaryEventsSync(minEventsCount, reusableEvents);
        if (!temporaryEvents.isEmpty()) {
            return temporaryEvents;
        }

        Logger.logDebug("EventsApiRequest", "There are no available events for upload");
        throw new EmptyEventsException();
    }

    public final byte[] serializeGroups(@NonNull Collection<EventStorage> eventStorages) throws JSONException, UnsupportedEncodingException {
        final JSONObject json = new JSONObject();
        final StorageConfig storageConfig = coreState.getNotifier();
        // The StorageConfig variant of the common parameters is used only when the core is enabled
        // and a notifier is available.
        if (coreState.enabled && storageConfig != null) {
            InstanceRequest.putCommonParams(json, deviceInfo, settings, appResources, storageConfig);
        } else {
            InstanceRequest.putCommonParams(json, deviceInfo, settings, appResources);
        }

        final JSONArray jsonEventStorages = new JSONArray();
        // The array is attached before it is filled; later puts into it still appear in the output
        // because the object holds the array itself.
        json.put("groups", jsonEventStorages);

        for (final EventStorage eventStorage : eventStorages) {
            final JSONObject jsonEventStorage = new JSONObject();
            jsonEventStorages.put(jsonEventStorage);

            final JSONArray jsonSessions = new JSONArray();
            // tags is filled with sessionId as both key and value, so each session in the group is
            // listed once.
            for (final String sessionId : eventStorage.tags.values()) {
                jsonSessions.put(sessionId);
            }
            jsonEventStorage.put("sessions", jsonSessions);
            jsonEventStorage.put("session_count", eventStorage.tags.size());

            final JSONObject jsonInterval = new JSONObject();
            jsonEventStorage.put("interval", jsonInterval);
            // The interval spans from the group's first event timestamp to its last event
            // timestamp, both set in filterEvents.
            jsonInterval.put("from", eventStorage.firstTimestamp);
            jsonInterval.put("to", eventStorage.lastTimestamp);

            final JSONArray jsonEvents = new JSONArray();
            jsonEventStorage.put("events", jsonEvents);
            for (final Event event : eventStorage.pendingEvents) {
                final JSONObject jsonEvent = new JSONObject();
                jsonEvents.put(jsonEvent);

                jsonEvent.put("name", event.key);
                if (event.value != null) {
                    jsonEvent.put("value", event.value);
                }

                if (event.properties != null && !event.properties.isEmpty()) {
                    final JSONArray properties = new JSONArray();
                    for (final Event.Property eventProperty : event.properties) {
                        final JSONObject property = new JSONObject();
                        if (eventProperty.name != null) {
                            property.put("name", eventProperty.name);
                        }
                        if (eventProperty.value != null) {
                            property.put("value", eventProperty.value);
                        }
                        properties.put(property);
                    }
                    jsonEvent.put("properties", properties);
                }

                // flags decide two fields independently: permanent events get type "internal",
                // others "user"; aggregated events get storage "property", others "event".
                if (Event.isPermanent(event.flags)) {
                    jsonEvent.put("type", "internal");
                } else {
                    jsonEvent.put("type", "user");
                }

                if (Event.isAggregated(event.flags)) {
                    jsonEvent.put("storage", "property");
                } else {
                    jsonEvent.put("storage", "event");
                }

                // last_ts is omitted for zero or negative timestamps, while count is always
                // written.
                if (event.timestamp > 0) {
                    jsonEvent.put("last_ts", event.timestamp);
                }
                jsonEvent.put("count", event.count);
                if (event.sumValue != null) {
                    jsonEvent.put("sum", event.sumValue);
                }
                if (event.maxValue != null) {
                    jsonEvent.put("max", event.maxValue);
                }
                if (event.minValue != null) {
                    jsonEvent.put("min", event.minValue);
                }
                if (!TextUtils.isEmpty(event.sessionId)) {
                    jsonEvent.put("last_session", event.sessionId);
                }

                // Metadata that parses as a JSON object is nested as an object; any other text
                // falls back to being sent as a plain string.
                if (!TextUtils.isEmpty(event.metadata)) {
                    try {
                        jsonEvent.put("metadata", new JSONObject(event.metadata));
                    } catch (JSONException ignore) {
                        jsonEvent.put("metadata", event.metadata);
                    }
                }
            }
        }

        // getBytes with a charset name declares UnsupportedEncodingException, which getPostData
        // wraps in a ClientException.
        return json.toString().getBytes("UTF-8");
    }

    /**
     * Splits time-ordered events into groups and fills selectedEvents and rejectedEvents.
     * inputEvents must not be empty. count rises only when an event is added to a group, so events
     * merged by aggregation are still selected but do not use up the eventsCountToUpload limit.
     */
    private static List<EventStorage> filterEvents(
            @NonNull List<Event> inputEvents, int eventsCountToUpload,
            boolean aggregationEnabled, @Nullable Long eventsSplitInterval,
            @NonNull LinkedList<Event> selectedEvents,
            @NonNull LinkedList<Event> rejectedEvents) {
        selectedEvents.clear();
        rejectedEvents.clear();
        Logger.logVerboseFormat("EventFilter", "Filter input events count: %d", inputEvents.size());

        final LinkedList<EventStorage> eventStorages = new LinkedList<>();
        EventStorage eventStorage = new EventStorage();
        int count = 0;
        Event previousEvent = null;
        eventStorage.firstTimestamp = inputEvents.get(0).timestamp;
        // The default is 86400000, one day in milliseconds. A null or zero setting keeps it, which
        // also avoids dividing by zero below.
        long splitTo = 1000 * 60 * 60 * 24;
        if (eventsSplitInterval != null && eventsSplitInterval != 0) {
            splitTo = eventsSplitInterval;
        }
        for (final Event item : inputEvents) {
            if (count >= eventsCountToUpload) {
                rejectedEvents.add(item);
                continue;
            }
            selectedEvents.add(item);
            boolean previousEventEndedInterval = previousEvent != null && (previousEvent.intervalEnd != null && previousEvent.intervalEnd);
            // A new group starts when the item falls in a different split bucket than the group's
            // first event, when the group already holds 1000 events, or when the previous event
            // ended an interval. With split 86400000, timestamps 86399999 and 86400000 fall in
            // buckets 0 and 1.
            if (!((item.timestamp / splitTo) == (eventStorage.firstTimestamp / splitTo))
                    || eventStorage.pendingEvents.size() >= 1000
                    || previousEventEndedInterval) {
                // On the first item the initial group is still empty, so it is discarded rather
                // than emitted.
                if (!eventStorage.pendingEvents.isEmpty()) {
                    eventStorage.lastTimestamp = eventStorage.pendingEvents.getLast().timestamp;
                    eventStorages.add(eventStorage);
                }
                eventStorage = new EventStorage();
                eventStorage.firstTimestamp = item.timestamp;
                eventStorage.pendingEvents.add(item);
                count++;
                if (aggregationEnabled) {
                    eventStorage.eventPairs.put(item, item);
                }
            } else if (aggregationEnabled) {
                // The lookup uses Event's own equality. A matching event already in this group
                // absorbs the item through join instead of adding a new entry.
                final Event savedItem = eventStorage.eventPairs.get(item);
                if (savedItem == null) {
                    eventStorage.pendingEvents.add(item);
                    count++;
                    eventStorage.eventPairs.put(item, item);
                } else {
                    savedItem.join(item);
                }
            } else {
                eventStorage.pendingEvents.add(item);
                count++;
            }
            // Sessions are recorded for merged items as well, so a session appears even if all its
            // events were joined into others.
            eventStorage.tags.put(item.sessionId, item.sessionId);
            previousEvent = item;
        }
        // The last open group is closed here, since the loop only closes a group when the next one
        // starts.
        if (!eventStorage.pendingEvents.isEmpty()) {
            eventStorage.lastTimestamp = eventStorage.pendingEvents.getLast().timestamp;
            eventStorages.add(eventStorage);
        }

        Logger.logVerboseFormat("EventFilter", "Process completed(selected: %d, rejected: %d)", selectedEvents.size(), rejectedEvents.size());
        Logger.logVerboseFormat("EventFilter", "Filter output event groups count: %d", eventStorages.size());
        for (final EventStorage eventStoragesItem : eventStorages) {
            Logger.logVerboseFormat("EventFilter", "Filter output event group size: %d", eventStoragesItem.pendingEvents.size());
        }

        return eventStorages;
    }

    /**
     * Thrown by loadEvents when storage has no events, and caught by execute.
     */
    public static class EmptyEventsException extends ClientException {

        public EmptyEventsException() {
            super("No data for events request provided", ClientException.ErrorType.DEFAULT);
        }
    }

}
