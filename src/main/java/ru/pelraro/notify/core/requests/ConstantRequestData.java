/*
 * A request payload that Gson can serialize, identified by its data string with an optional tag
 * appended.
 */
package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.network.Identifiable;
import ru.pelraro.notify.core.utils.Gsonable;

public class ConstantRequestData implements Gsonable, Identifiable {

    public String data = null;
    public String tag;
    /**
     * transient keeps Gson from writing or reading this cached id.
     */
    public transient String cachedId;

    @SuppressWarnings("unused")
    private ConstantRequestData() {
        // used for gson deserialization
    }

    public ConstantRequestData(@NonNull String data, @Nullable String tag) {
        this.data = data;
        this.tag = tag;
    }

    /**
     * A null tag returns data as is, for example "abc". With tag "x" the id is "abcx", built once
     * and then reused.
     */
    @Override
    public String getId() {
        if (tag == null) {
            return data;
        } else {
            if (cachedId == null) {
                cachedId = data + tag;
            }
            return cachedId;
        }
    }
}
