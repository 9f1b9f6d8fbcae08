/*
 * Dagger factory returning the module's uncaught exception handler for injection.
 */
package lanrabex.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.pelraro.notify.core.api.NotifyModule;

public final class UncaughtExceptionHandlerFactory implements Factory<Thread.UncaughtExceptionHandler> {
    public final NotifyModule module;

    public UncaughtExceptionHandlerFactory(NotifyModule module) {
        this.module = module;
    }

    /**
     * A null handler on the module makes get() throw NullPointerException with the message below
     * instead of injecting null.
     */
    @Override
    public Thread.UncaughtExceptionHandler get() {
        // The module's single handler, which reports to the listeners set on the module and on
        // ExceptionReporter.
        return Preconditions.checkNotNull(
                this.module.uncaughtHandler,
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
