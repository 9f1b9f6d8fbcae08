/*
 * Callback through which collected events are delivered by name, with an optional value and
 * timestamp.
 */
package lanrabex.component;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Registered for event names; receives every collected event with one of those names.
 */
public interface ListenerEntry {
    void handleEventWithName(@NonNull String name, @Nullable String value, @Nullable Long timestamp);
}
