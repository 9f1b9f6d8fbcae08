/*
 * Payload carrying a list of user properties. Its id is built from every key and value in order.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import lanrabex.network.Identifiable;
import ru.pelraro.lanrabex.api.UserProperty;
import ru.pelraro.notify.core.utils.Gsonable;

public class NotifyUserPropertiesRequestData implements Gsonable, Identifiable {
    @NonNull
    public List<UserProperty> properties;

    public NotifyUserPropertiesRequestData(@NonNull List<UserProperty> properties) {
        this.properties = properties;
    }

    /**
     * Starts with an empty list, so getId still works and returns just "user_properties".
     */
    private NotifyUserPropertiesRequestData() {
        properties = Collections.emptyList();
    }

    @Override
    public String getId() {
        final StringBuilder builder = new StringBuilder();
        builder.append("user_properties");
        // Each property adds "_key_value_", so neighbours meet with a double underscore. For
        // example, (a,1) and (b,2) give "user_properties_a_1__b_2_".
        for (final UserProperty item : properties) {
            builder.append("_").append(item.getKey()).append("_").append(item.getValue()).append("_");
        }
        return builder.toString();
    }
}
