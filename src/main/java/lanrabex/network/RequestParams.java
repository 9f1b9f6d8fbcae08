/*
 * Keeps query parameters as an ordered map plus a base string. addParam is a plain put, so a
 * repeated key replaces the old value but keeps its first position.
 */
package lanrabex.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;

/**
 * Query parameters of a request, in the order they were added. baseUrl is the start of the query
 * that the parameters are appended to; it is empty unless a request sets it.
 */
public class RequestParams extends LinkedHashMap<String, String> {
    @NonNull
    public String baseUrl = "";

    public void addParam(@NonNull String key, @Nullable String value) {
        put(key, value);
    }
}
