/*
 * Holds a capacity and a list of Long timestamps; both are public and final, though the list's
 * contents can still change.
 */
package lanrabex.session;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class TimestampWindow {

    /**
     * One second in nanoseconds, 1,000,000,000.
     */
    public static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);

    public final int capacity;
    public final LinkedList<Long> timestamps;

    public TimestampWindow(int capacity) {
        this.timestamps = new LinkedList<Long>();
        this.capacity = capacity;
    }

}
