/*
 * Builds BannerManager instances for dependency injection from one Provider per constructor
 * argument. The message bus, core state, storage config and API component are taken from their
 * providers right away. The request executor, request factory, API settings and events storage are
 * wrapped with DoubleCheck.lazy, so each is fetched only on its first get() inside the manager and
 * then reused.
 */
package lanrabex.banner;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.component.EventsStorage;
import lanrabex.device.StorageConfig;
import lanrabex.request.RequestFactory;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.RequestExecutor;

public final class BannerManagerFactory implements Factory<BannerManager> {
    public final Provider<MessageDispatcher> messageBusProvider;
    public final Provider<RequestExecutor> requestManagerProvider;
    public final Provider<RequestFactory> bannerApiProvider;
    public final Provider<NotifyApiSettings> apiSettingsProvider;
    public final Provider<EventsStorage> analyticsProvider;
    public final Provider<NotifyModule.CoreState> coreApiProvider;
    public final Provider<StorageConfig> storageConfigProvider;
    public final Provider<NotifyApiComponent> apiComponentProvider;

    public BannerManagerFactory(Provider<MessageDispatcher> messageBusProvider, Provider<RequestExecutor> requestManagerProvider, Provider<RequestFactory> bannerApiProvider, Provider<NotifyApiSettings> apiSettingsProvider, Provider<EventsStorage> analyticsProvider, Provider<NotifyModule.CoreState> coreApiProvider, Provider<StorageConfig> storageConfigProvider, Provider<NotifyApiComponent> apiComponentProvider) {
        this.messageBusProvider = messageBusProvider;
        this.requestManagerProvider = requestManagerProvider;
        this.bannerApiProvider = bannerApiProvider;
        this.apiSettingsProvider = apiSettingsProvider;
        this.analyticsProvider = analyticsProvider;
        this.coreApiProvider = coreApiProvider;
        this.storageConfigProvider = storageConfigProvider;
        this.apiComponentProvider = apiComponentProvider;
    }


    /**
     * Nothing is cached here: two calls give two managers, each with its own empty banner map and
     * its own storage wrapper.
     */
    @Override
    public BannerManager get() {
        return new BannerManager(messageBusProvider.get(), DoubleCheck.lazy(requestManagerProvider), DoubleCheck.lazy(bannerApiProvider), DoubleCheck.lazy(apiSettingsProvider), DoubleCheck.lazy(analyticsProvider), coreApiProvider.get(), storageConfigProvider.get(), apiComponentProvider.get());
    }
}
