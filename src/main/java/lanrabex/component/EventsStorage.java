/*
 * Declares an Initializable event store. Callers record single events or batches with a tag and
 * flags, read permanent events through an EventsListener callback, and read temporary events
 * synchronously.
 */
package lanrabex.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.core.Initializable;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public interface EventsStorage extends Initializable {
    void collectEvent(@NonNull String eventKey, @Nullable Object eventValue, @Nullable Map<String, String> params, @Nullable String tag, int eventFlags);
    void collectEventBatch(@NonNull Map<String, Object> events, @Nullable String tag, int eventFlags);
    void queryPermanentEvents(@Nullable String eventKey, @Nullable String tag, @NonNull EventsListener listener);

    @Override
    void initialize();

    @NonNull
    List<Event> queryTemporaryEventsSync(int eventLimitsCount, @Nullable List<Event> eventsToExclude);

    void removeEventList(@NonNull List<String> eventNames, @NonNull ListenerEntry listenerEntry);

    void addListener(@NonNull List<String> types, @NonNull ListenerEntry newListener);
}
