/*
 * Dagger factory that builds AppResources from the context in the module's state.
 */
package lanrabex.core;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lanrabex.component.AppResources;
import ru.pelraro.notify.core.api.NotifyModule;

public final class ModuleHelperProvider implements Factory<AppResources> {
    public final NotifyModule module;

    public ModuleHelperProvider(NotifyModule module) {
        this.module = module;
    }

    /**
     * The null check can never fire for a newly built object; a null context in the state is
     * passed on unchecked.
     */
    @Override
    public AppResources get() {
        // Each get builds new resources over the module's context.
        return Preconditions.checkNotNull(
                new AppResources(this.module.state.context),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }
}
