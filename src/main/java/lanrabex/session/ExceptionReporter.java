/*
 * Logs silently handled exceptions through Logger and forwards them to one optional process-wide
 * listener set with setListener. Both report methods wrap the original throwable in a
 * SmartException carrying the extra message before notifying the listener. When no listener is
 * set, only the log call happens.
 */
package lanrabex.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import ru.pelraro.notify.core.utils.SmartException;

public class ExceptionReporter {
    @Nullable
    public static volatile ExceptionListener listener;

    /**
     * Exception listener interface
     */
    public interface ExceptionListener {

        /**
         * Handle exception that were not handled in app code
         * @param t unhandled exception
         */
        void onUnhandledException(@NonNull Throwable t);

        /**
         * Report an exception that was handled silently
         * @param additionalMessage additional message
         * @param t handled exception
         */
        void onSilentException(@Nullable String additionalMessage, @NonNull Throwable t);
    }

    public static void setListener(@Nullable ExceptionListener listener) {
        ExceptionReporter.listener = listener;
    }

    public static void reportSilent(@NonNull String tag, @Nullable String additionalMessage, @NonNull Throwable t) {
        Logger.logError(tag, additionalMessage, t);

        // Reading the field once into a local means a concurrent setListener(null) between the
        // null check and the call can't cause a NullPointerException.
        ExceptionListener listenerCopy = listener;

        // The listener receives this SmartException wrapper, not t itself.
        final SmartException exception = new SmartException(additionalMessage, t);

        if (listenerCopy != null) {
            listenerCopy.onSilentException(additionalMessage, exception);
        }
    }

    public static void reportSilentFormat(@NonNull String tag, @NonNull Throwable t, @NonNull String format, Object... formatArgs) {
        Logger.logErrorFormat(tag, t, format, formatArgs);

        ExceptionListener listenerCopy = listener;

        // The message is formatted again here because Logger returns before formatting when
        // logging is disabled, but the listener still needs the text.
        final String additionalMessage = String.format(Locale.US, format, formatArgs);
        final SmartException exception = new SmartException(additionalMessage, t);

        if (listenerCopy != null) {
            listenerCopy.onSilentException(additionalMessage, exception);
        }
    }
}
