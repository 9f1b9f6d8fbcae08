package lanrabex.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lanrabex.core.Initializable;
import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public interface EventsStorage extends Initializable {
    void collectEvent(@NonNull String ruleId, @Nullable Object ruleTarget, @Nullable Map<String, String> ruleData, @Nullable String serviceParams, int eventTypeFlags);
    void collectEventBatch(@NonNull Map<String, Object> rawEvents, @Nullable String serviceParams, int eventTypeFlags);
    void queryPermanentEvents(@Nullable String rule, @Nullable String deleteRule, @NonNull EventsListener ruleList);

    @Override
    void initialize();

    @NonNull
    List<Event> queryTemporaryEventsSync(int callbackCount, @Nullable List<Event> callback);

    void removeEventList(@NonNull List<String> removeList, @NonNull ListenerEntry onFeatureUpdate);

    void addListener(@NonNull List<String> types, @NonNull ListenerEntry newListener);
}
