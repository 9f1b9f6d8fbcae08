/*
 * Wraps fetching the library's HandlerProvider in a Callable, so an executor can do the start-up
 * work on its own thread and return the result through a Future.
 */
package lanrabex.common;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

import lanrabex.core.HandlerProvider;
import ru.pelraro.notify.core.api.InternalFactory;

/**
 * Starts the library off the caller's thread: getting the manager runs the queued initialization
 * routines and builds the core.
 */
public class BootstrapTask implements Callable<HandlerProvider> {
    private final Context context;

    public BootstrapTask(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public HandlerProvider call() {
        return InternalFactory.getManager(context);
    }
}
