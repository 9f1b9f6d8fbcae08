/*
 * Holds one app session: whether it is foreground, when it began, and an id that is only generated
 * when first asked for. Duration is measured from construction using the monotonic nanosecond
 * clock.
 */
package lanrabex.component;

import androidx.annotation.NonNull;

import dagger.Lazy;

import lanrabex.session.IdGenerator;

public class AppSession {

    public final boolean foreground;
    public final long startNanos;
    public final Lazy<IdGenerator> idGenerator;
    /**
     * This stays null until getId() first runs, and the generator is not touched before then.
     */
    public String id;

    public AppSession(@NonNull Lazy<IdGenerator> idGenerator, boolean foreground) {
        this.idGenerator = idGenerator;
        this.foreground = foreground;
        this.startNanos = System.nanoTime();
    }

    public String getId() {
        if (id == null) {
            id = idGenerator.get().generateId();
        }
        return id;
    }

    /**
     * @return duration of this session in milliseconds
     */
    public long getDuration() {
        long diff = System.nanoTime() - startNanos;
        if (diff >= 0) {
            // Nanoseconds are converted to whole milliseconds by truncation, so 2,500,900,000 ns
            // gives 2500 ms.
            return diff / 1000000;
        }
        throw new IllegalArgumentException("Diff can't be less than zero");
    }

    @Override
    public String toString() {
        // This calls getDuration(), so formatting a session, for example in log arguments, reads
        // the clock at that moment.
        return "AppSession{" +
                "foreground=" + foreground +
                ", duration=" + getDuration() +
                '}';
    }
}
