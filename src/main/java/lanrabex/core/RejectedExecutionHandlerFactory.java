/*
 * Dagger factory returning the executor rejection handler stored on the module.
 */
package lanrabex.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.concurrent.RejectedExecutionHandler;

import ru.pelraro.notify.core.api.NotifyModule;

public final class RejectedExecutionHandlerFactory implements Factory<RejectedExecutionHandler> {
    public final NotifyModule module;

    public RejectedExecutionHandlerFactory(NotifyModule module) {
        this.module = module;
    }

    /**
     * The field is read on each get(), so the value current at injection time is used; a null
     * field throws NullPointerException.
     */
    @Override
    public RejectedExecutionHandler get() {
        return Preconditions.checkNotNull(
                this.module.rejectedHandler,
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
