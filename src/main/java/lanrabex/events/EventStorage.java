/*
 * Mutable holder with public fields for a time range, string tags, a map pairing events with
 * events and a list of pending events; every collection starts empty.
 */
package lanrabex.events;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public class EventStorage {

    public long firstTimestamp, lastTimestamp;

    public final Map<String, String> tags;
    public final Map<Event, Event> eventPairs;
    public final LinkedList<Event> pendingEvents;

    public EventStorage() {
        tags = new HashMap<>();
        eventPairs = new HashMap<>();
        pendingEvents = new LinkedList<>();
    }

}
