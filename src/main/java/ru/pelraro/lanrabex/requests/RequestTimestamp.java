/*
 * Pairs an id with a timestamp that may be null, and prints both in a fixed format.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import ru.pelraro.notify.core.utils.Gsonable;

public class RequestTimestamp implements Gsonable {
    public String id;
    public Long ts;

    public RequestTimestamp() {
    }

    public RequestTimestamp(String id, Long ts) {
        this.id = id;
        this.ts = ts;
    }

    @NonNull
    @Override
    public String toString() {
        // ("x", 5) prints as "Timestamp(x,5)", and a null field prints as "null".
        return String.format(Locale.US, "Timestamp(%s,%s)",id,ts);
    }
}
