/*
 * Dagger factory that builds a NotifyRequestFactory from eleven injected providers. The
 * constructor only stores the providers. Each get() call resolves AppResources, CoreState and
 * PlatformManager at once. It wraps the other eight providers in DoubleCheck.lazy wrappers, so
 * those dependencies are created only when the request factory first asks for them and are then
 * reused.
 */
package lanrabex.request;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.cache.ResourceCache;
import lanrabex.component.AppResources;
import lanrabex.component.EventsStorage;
import lanrabex.config.ConfigCache;
import lanrabex.device.DataStore;
import lanrabex.device.InstanceInfo;
import lanrabex.sim.SimCardDataProvider;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;

public final class RequestFactoryFactory implements Factory<NotifyRequestFactory> {

    /**
     * Held unresolved: no dependency is created while this factory is being built, only inside
     * get().
     */
    public final Provider<AppResources> appResourcesProvider;
    public final Provider<InstanceInfo> instanceInfoProvider;
    public final Provider<DataStore> dataStoreProvider;
    public final Provider<ConfigCache> configProvider;
    public final Provider<NotifyApiSettings> settingsProvider;
    public final Provider<EventsStorage> eventCollectorProvider;
    public final Provider<ResourceCache> resourceCacheProvider;
    public final Provider<SimCardDataProvider> simCardDataProvider;
    public final Provider<NetworkManager> networkManagerProvider;
    public final Provider<CoreState> coreStateProvider;
    public final Provider<PlatformManager> platformManagerProvider;


    /**
     * Only assigns the fields; all work is left to get(), which may run many times.
     */
    public RequestFactoryFactory(
            Provider<AppResources> appResourcesProvider,
            Provider<InstanceInfo> instanceInfoProvider,
            Provider<DataStore> dataStoreProvider,
            Provider<ConfigCache> configProvider,
            Provider<NotifyApiSettings> settingsProvider,
            Provider<EventsStorage> eventCollectorProvider,
            Provider<ResourceCache> resourceCacheProvider,
            Provider<SimCardDataProvider> simCardDataProvider,
            Provider<NetworkManager> networkManagerProvider,
            Provider<CoreState> coreStateProvider,
            Provider<PlatformManager> platformManagerProvider) {

        this.appResourcesProvider = appResourcesProvider;
        this.instanceInfoProvider = instanceInfoProvider;
        this.dataStoreProvider = dataStoreProvider;
        this.configProvider = configProvider;
        this.settingsProvider = settingsProvider;
        this.eventCollectorProvider = eventCollectorProvider;
        this.resourceCacheProvider = resourceCacheProvider;
        this.simCardDataProvider = simCardDataProvider;
        this.networkManagerProvider = networkManagerProvider;
        this.coreStateProvider = coreStateProvider;
        this.platformManagerProvider = platformManagerProvider;
    }

    /**
     * There is no caching here, so each call builds a new NotifyRequestFactory with its own set of
     * Lazy wrappers.
     */
    @Override
    public NotifyRequestFactory get() {
        // Resolved eagerly, because NotifyRequestFactory takes this value directly rather than as
        // a Lazy.
        AppResources appResources = appResourcesProvider.get();
        // DoubleCheck.lazy calls the provider on the first get() of the wrapper and returns that
        // same instance afterwards, so a dependency is resolved at most once per wrapper.
        Lazy<InstanceInfo> lazyInstanceInfo = DoubleCheck.lazy(instanceInfoProvider);
        Lazy<DataStore> lazyDataStore = DoubleCheck.lazy(dataStoreProvider);
        Lazy<ConfigCache> lazyConfigCache = DoubleCheck.lazy(configProvider);
        Lazy<NotifyApiSettings> lazyNotifyApiSettings = DoubleCheck.lazy(settingsProvider);
        Lazy<EventsStorage> lazyEventCollector = DoubleCheck.lazy(eventCollectorProvider);
        Lazy<ResourceCache> lazyResourceCache = DoubleCheck.lazy(resourceCacheProvider);
        Lazy<SimCardDataProvider> lazySimCardData = DoubleCheck.lazy(simCardDataProvider);
        Lazy<NetworkManager> lazyNetworkManager = DoubleCheck.lazy(networkManagerProvider);
        // CoreState and PlatformManager are also passed as plain values, so their providers run on
        // every get() call.
        CoreState coreState = coreStateProvider.get();
        PlatformManager platformManager = platformManagerProvider.get();

        // Arguments are positional. Each one has a distinct type, including the type argument of
        // every Lazy, so a swapped pair fails to compile instead of passing the wrong dependency.
        return new NotifyRequestFactory(
                appResources,
                lazyInstanceInfo,
                lazyDataStore,
                lazyConfigCache,
                lazyNotifyApiSettings,
                lazyEventCollector,
                lazyResourceCache,
                lazySimCardData,
                lazyNetworkManager,
                coreState,
                platformManager
        );
    }
}
