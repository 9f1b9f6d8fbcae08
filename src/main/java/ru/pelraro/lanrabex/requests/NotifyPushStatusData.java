/*
 * Payload reporting a push status: an id, a status string and a timestamp. Its id is built from
 * all three.
 */
package ru.pelraro.lanrabex.requests;

import androidx.annotation.NonNull;

import java.util.Locale;

import lanrabex.network.Identifiable;
import ru.pelraro.notify.core.utils.Gsonable;

class NotifyPushStatusData implements Gsonable, Identifiable {

    public final String id;
    public final String status;
    public final long timestamp;

    public NotifyPushStatusData(@NonNull String id, @NonNull String status, long timestamp) {
        this.id = id;
        this.status = status;
        this.timestamp = timestamp;
    }

    /**
     * Leaves both strings null and the timestamp at zero.
     */
    private NotifyPushStatusData() {
        this.id = null;
        this.timestamp = 0L;
        this.status = null;
    }

    @Override
    public String getId() {
        // For example, ("p1", "shown", 1000) gives "push_status_p1_shown_1000".
        return String.format(Locale.US, "push_status_%s_%s_%d", id, status, timestamp);
    }
}
