/*
 * A user property that can be serialized: a key, an optional value, and an optional map of named
 * Value objects. The fields are public and both classes have private no-argument constructors, so
 * the JSON helper can build and fill them.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * A user property: its name, its value and, optionally, named values sent as "value_map".
 */
public class UserProperty implements Gsonable {
    public String key;
    public String value;
    public Map<String, Value> valueMap;

    private UserProperty() {
        /* required by JsonHelper */
    }

    public UserProperty(@NonNull String key, @Nullable String value) {
        // The two-argument form leaves valueMap null rather than empty, so readers of getValueMap
        // must handle null.
        this(key, value, null);
    }

    public UserProperty(@NonNull String key, @Nullable String value, @Nullable Map<String, Value> valueMap) {
        this.key = key;
        this.value = value;
        this.valueMap = valueMap;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    @Nullable
    public Map<String, Value> getValueMap() {
        return valueMap;
    }

    /**
     * One named value of the value map; sent as its text.
     */
    public static class Value implements Gsonable {
        public String value;

        private Value() {
            /* required by JsonHelper */
        }

        public Value(@NonNull String value) {
            this.value = value;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the bare text, so a Value prints as its string wherever it is formatted or
            // joined.
            return value;
        }
    }
}
