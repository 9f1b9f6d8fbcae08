/*
 * Holds events in a map keyed by event and hands out the earliest ones by timestamp. takeEarliest
 * copies all map values into a min-heap ordered by timeComparator and polls up to n of them,
 * leaving the map unchanged.
 */
package lanrabex.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public class EventsSorter {

    /**
     * Compares longs directly instead of subtracting them, so very distant timestamps cannot
     * overflow; events with equal timestamps come out in no fixed order.
     */
    public static final Comparator<Event> timeComparator = new Comparator<Event>() {
        @Override
        public int compare(Event x, Event y) {
            final long xTime = x.timestamp;
            final long yTime = y.timestamp;
            return (xTime < yTime) ? -1 : ((xTime == yTime) ? 0 : 1);
        }
    };

    public final HashMap<Event, Event> eventsById;

    public EventsSorter() {
        eventsById = new HashMap<>();
    }

    public List<Event> takeEarliest(int n) {
        if (eventsById.isEmpty()) {
            return Collections.emptyList();
        }
        final int resultCount = Math.min(n, eventsById.size());
        final PriorityQueue<Event> priorityQueue = new PriorityQueue<>(eventsById.size(), timeComparator);
        priorityQueue.addAll(eventsById.values());
        final List<Event> result = new ArrayList<>(resultCount);
        // With 5 stored events and n = 3, the three smallest timestamps are returned in ascending
        // order; a negative n fails earlier because the ArrayList capacity would be negative.
        while (!priorityQueue.isEmpty() && result.size() < n) {
            final Event event = priorityQueue.poll();
            result.add(event);
        }
        return result;
    }

}
