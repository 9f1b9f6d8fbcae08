/*
 * Dagger factory that returns the module's single CoreState, so every injection shares one state
 * object. A null field fails at get() through Dagger's non-null check.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CoreStateFactory implements Factory<NotifyModule.CoreState> {
    public final NotifyModule module;

    public CoreStateFactory(NotifyModule module) {
        this.module = module;
    }

    @Override
    public NotifyModule.CoreState get() {
        return Preconditions.checkNotNull(
                this.module.state,
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
