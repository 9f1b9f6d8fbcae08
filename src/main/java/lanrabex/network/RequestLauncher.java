/*
 * Runs a request on the given executor and reports any Throwable silently under the caller's tag
 * instead of letting it reach the caller.
 */
package lanrabex.network;

import androidx.annotation.NonNull;

import lanrabex.session.ExceptionReporter;

import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.RequestExecutor;

public class RequestLauncher {
    public static void launch(@NonNull final String tag, @NonNull final RequestExecutor executor, @NonNull final RequestBase request) {
        try {
            executor.execute(request);
        } catch (Throwable exception) {
            ExceptionReporter.reportSilentFormat(tag, exception, "Failed to launch request");
        }
    }
}
