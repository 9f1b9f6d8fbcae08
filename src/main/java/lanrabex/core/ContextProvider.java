/*
 * Dagger factory that supplies the Android Context kept in the module's core state.
 */
package lanrabex.core;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.pelraro.notify.core.api.NotifyModule;

public final class ContextProvider implements Factory<Context> {
    public final NotifyModule module;

    public ContextProvider(NotifyModule module) {
        this.module = module;
    }

    @Override
    public Context get() {
        return provideContext(module);
    }

    /**
     * The context InternalFactory.getComponent put into the module's core state.
     */
    public static Context provideContext(NotifyModule module) {
        // checkNotNull throws NullPointerException with this message when the state holds no
        // context, so a missing context fails at injection instead of later.
        return Preconditions.checkNotNull(
                module.state.context,
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
