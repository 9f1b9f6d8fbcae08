/*
 * Declares the event-collection entry points. Each event has a code and may carry string
 * parameters, one value object, or both. The deprecated forms take their parameters as a Bundle or
 * as maps under the older method names. The batch forms take a whole event as a single map of
 * objects.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Collecting events from the application. Every form also has a variant with "immediately",
 * which asks to send the event as soon as possible.
 */
public interface EventsCollector {

    void collectEvent(@NonNull String code);

    void collectEvent(@NonNull String code, boolean immediately);

    void collectEvent(@NonNull String code, @NonNull Map<String, String> parameters);

    void collectEvent(@NonNull String code, @NonNull Map<String, String> parameters, boolean immediately);

    /**
     * The value is any non-null object; how it is turned into event data is up to the
     * implementation.
     */
    void collectEvent(@NonNull String code, @NonNull Object value);

    void collectEvent(@NonNull String code, @NonNull Object value, boolean immediately);

    void collectEvent(@NonNull String code, @NonNull Object value, @NonNull Map<String, String> stringParams);

    void collectEvent(@NonNull String code, @NonNull Object value, @NonNull Map<String, String> stringParams, boolean immediately);

    @Deprecated
    void collectEvent(@NonNull String code, @NonNull Bundle pairList);

    @Deprecated
    void collectEvent(@NonNull String code, @NonNull Bundle pairList, boolean immediately);

    /**
     * Kept under the old names collectEventParams and collectEventObjects; the string-map form
     * matches the newer collectEvent overloads.
     */
    @Deprecated
    void collectEventParams(@NonNull String code, @NonNull Map<String, String> propertyParamsList);

    @Deprecated
    void collectEventParams(@NonNull String code, @NonNull Map<String, String> parameters, boolean immediately);

    @Deprecated
    void collectEventObjects(@NonNull String code, @NonNull Map<String, Object> parameterMap);

    @Deprecated
    void collectEventObjects(@NonNull String code, @NonNull Map<String, Object> parameterMap, boolean immediately);

    /**
     * The two batch overloads name their parameter differently but take the same map type.
     */
    void collectEventBatch(@NonNull Map<String, Object> eventMessage);

    void collectEventBatch(@NonNull Map<String, Object> parameters, boolean immediately);
}
