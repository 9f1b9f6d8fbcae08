/*
 * Converts a string map into a set of event properties, with one Event.Property for each key and
 * value pair.
 */
package lanrabex.permissions;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.lanrabex.storage.eventsdb.Event;

public final class EventPropertiesConverter {

    @Nullable
    public static Set<Event.Property> toEventProperties(@Nullable Map<String, String> map) {
        // Null or empty input yields null rather than an empty set.
        if (map == null || map.isEmpty()) {
            return null;
        }

        Set<Event.Property> properties = new HashSet<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Event.Property property = new Event.Property(entry.getKey(), entry.getValue());
            properties.add(property);
        }
        return properties;
    }
}
