/*
 * Dagger factory that builds a new InstallReferrerComponent on every get call from its three
 * providers. Context and settings are fetched at once. The event manager provider is wrapped in
 * DoubleCheck.lazy, so the manager is obtained only when the component first asks for it and is
 * then reused by that component.
 */
package lanrabex.permissions;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.EventManager;

import ru.pelraro.lanrabex.api.NotifyApiSettings;

public final class InstallReferrerComponentFactory implements Factory<InstallReferrerComponent> {
    public final Provider<Context> contextProvider;
    public final Provider<NotifyApiSettings> settingsProvider;
    public final Provider<EventManager> collectorProvider;

    public InstallReferrerComponentFactory(Provider<Context> contextProvider,
                                           Provider<NotifyApiSettings> settingsProvider,
                                           Provider<EventManager> collectorProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.collectorProvider = collectorProvider;
    }

    @Override
    public InstallReferrerComponent get() {
        Context context = contextProvider.get();
        NotifyApiSettings settings = settingsProvider.get();
        // A fresh lazy wrapper is made for each component.
        Lazy<EventManager> lazy = DoubleCheck.lazy(collectorProvider);
        return new InstallReferrerComponent(
                context,
                settings,
                lazy
        );
    }
}
