/*
 * Dagger factory that hands out the PlatformManager the module resolves.
 */
package lanrabex.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.notify.core.api.NotifyModule;

public final class PlatformManagerProvider implements Factory<PlatformManager> {
    public final NotifyModule module;

    public PlatformManagerProvider(NotifyModule module) {
        this.module = module;
    }

    /**
     * get() throws NullPointerException when resolvePlatformManager() returns null, instead of
     * injecting a null manager.
     */
    @Override
    public PlatformManager get() {
        // The module resolves the manager once and returns the same one afterwards.
        return Preconditions.checkNotNull(
                this.module.resolvePlatformManager(),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
