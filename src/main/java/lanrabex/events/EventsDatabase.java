/*
 * Contract for an initializable event store. Callers add one keyed event with optional tags, or a
 * whole key-to-value map, under a session with an optional screen, an event type and a time spent.
 * Stored events are read back asynchronously through an EventsListener rather than returned.
 * Temporary events can be counted, or fetched up to a limit with an optional filter, and later
 * removed or recycled. Permanent events are queried by optional session and screen, and a delete
 * operation is also declared.
 */
package lanrabex.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.core.Initializable;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public interface EventsDatabase extends Initializable {

    void collectEvent(@NonNull String key,
                      @Nullable Object value,
                      @Nullable Map<String, String> tags,
                      @NonNull String sessionId,
                      @Nullable String screenId,
                      int localEventType,
                      long timeSpent);

    void collectEventBatch(@NonNull Map<String, Object> events,
                           @NonNull String sessionId,
                           @Nullable String screenId,
                           int localEventType,
                           long timeSpent);

    void removeTemporaryEvents(@NonNull final List<Event> events);
    void recycleUnusedEvents(@NonNull final List<Event> events);

    void delete();

    void queryTemporaryEventsCount(@NonNull EventsListener eventsListener);
    void queryTemporaryEvents(int limit, @Nullable List<Event> filter, @NonNull EventsListener eventsListener);
    void queryPermanentEvents(@Nullable String sessionId, @Nullable String screenId, @NonNull EventsListener eventsListener);

    @Override
    void initialize();

}
