/*
 * Dagger factory that returns the module's single NetworkConfig, so every consumer reads and
 * writes the same volatile settings. A null field fails at get().
 */
package ru.pelraro.notify.core.api;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkConfigFactory implements Factory<NotifyModule.NetworkConfig> {
    public final NotifyModule module;

    public NetworkConfigFactory(NotifyModule module) {
        this.module = module;
    }

    @Override
    public NotifyModule.NetworkConfig get() {
        return Preconditions.checkNotNull(
                this.module.networkConfig,
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
