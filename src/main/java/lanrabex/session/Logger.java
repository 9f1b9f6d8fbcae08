/*
 * Forwards log calls to one optional process-wide LogReceiver; when none is set, every method
 * returns at once. The format variants build their message with String.format under Locale.US only
 * after that check, so disabled logging costs no formatting.
 */
package lanrabex.session;

import java.util.Locale;

import ru.pelraro.notify.core.utils.LogReceiver;

public class Logger {
    /**
     * Assigning a receiver turns logging on and null turns it off. The field is volatile so the
     * change is seen across threads.
     */
    public static volatile LogReceiver receiver;

    public static boolean isEnabled() {
        return receiver != null;
    }

    public static void logError(String tag, String message, Throwable t) {
        if (!isEnabled()) {
            return;
        }
        receiver.e(tag, message, t);
    }

    public static void logErrorMessage(String tag, String message) {
        if (!isEnabled()) {
            return;
        }
        receiver.e(tag, message);
    }

    public static void logDebug(String tag, String message) {
        if (!isEnabled()) {
            return;
        }
        receiver.d(tag, message);
    }

    public static void logVerboseWithThrowable(String tag, String message, Throwable tr) {
        if (!isEnabled()) {
            return;
        }
        receiver.v(tag, message, tr);
    }

    public static void logVerbose(String tag, String message) {
        if (!isEnabled()) {
            return;
        }
        receiver.v(tag, message);
    }

    /**
     * The throwable comes before the format string because the varargs must be last.
     */
    public static void logErrorFormat(String tag, Throwable t, String format, Object... args) {
        if (!isEnabled()) {
            return;
        }
        // Locale.US keeps output identical across devices; for example, "%.1f" with 1.5 gives
        // "1.5" rather than "1,5" under a comma-decimal locale.
        String message = String.format(Locale.US, format, args);
        receiver.e(tag, message, t);
    }

    public static void logErrorFormatted(String tag, String format, Object... args) {
        if (!isEnabled()) {
            return;
        }
        String message = String.format(Locale.US, format, args);
        receiver.e(tag, message);
    }

    public static void logDebugFormat(String tag, String format, Object... args) {
        if (!isEnabled()) {
            return;
        }
        String message = String.format(Locale.US, format, args);
        receiver.d(tag, message);
    }

    public static void logVerboseFormat(String tag, String format, Object... args) {
        if (!isEnabled()) {
            return;
        }
        String message = String.format(Locale.US, format, args);
        receiver.v(tag, message);
    }
}
