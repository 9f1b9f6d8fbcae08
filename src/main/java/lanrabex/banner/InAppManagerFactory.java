/*
 * Dagger factory that builds a new InAppManager on each get(). It takes the message bus, core
 * state, storage config and API component straight from their providers. The other five providers
 * are wrapped in DoubleCheck.lazy, so they resolve only when the manager first uses them.
 */
package lanrabex.banner;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.device.StorageConfig;
import lanrabex.request.RequestFactory;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.requests.RequestExecutor;

public final class InAppManagerFactory implements Factory<InAppManager> {

    /**
     * Each field is the provider for the constructor parameter of the same position in
     * InAppManager.
     */
    public final Provider<MessageDispatcher> messageBus;
    public final Provider<RequestExecutor> requestExecutor;
    public final Provider<RequestFactory> requestFactory;
    public final Provider<NotifyApiSettings> apiSettings;
    public final Provider<EventsStorage> eventsStorage;
    public final Provider<AppSessionProvider> sessionProvider;
    public final Provider<CoreState> coreState;
    public final Provider<StorageConfig> storageConfig;
    public final Provider<NotifyApiComponent> apiComponent;

    /**
     * Only stores the providers; none is called until get().
     */
    public InAppManagerFactory(Provider<MessageDispatcher> messageBus,
                               Provider<RequestExecutor> requestExecutor,
                               Provider<RequestFactory> requestFactory,
                               Provider<NotifyApiSettings> apiSettings,
                               Provider<EventsStorage> eventsStorage,
                               Provider<AppSessionProvider> sessionProvider,
                               Provider<CoreState> coreState,
                               Provider<StorageConfig> storageConfig,
                               Provider<NotifyApiComponent> apiComponent) {
        this.messageBus = messageBus;
        this.requestExecutor = requestExecutor;
        this.requestFactory = requestFactory;
        this.apiSettings = apiSettings;
        this.eventsStorage = eventsStorage;
        this.sessionProvider = sessionProvider;
        this.coreState = coreState;
        this.storageConfig = storageConfig;
        this.apiComponent = apiComponent;
    }

    /**
     * Every call yields a separate manager with its own InAppObjectStorage and logic map. Each
     * DoubleCheck.lazy resolves its provider at most once per manager, on its first get().
     */
    @Override
    public InAppManager get() {
        return new InAppManager(
                messageBus.get(),
                DoubleCheck.lazy(requestExecutor),
                DoubleCheck.lazy(requestFactory),
                DoubleCheck.lazy(apiSettings),
                DoubleCheck.lazy(eventsStorage),
                DoubleCheck.lazy(sessionProvider),
                coreState.get(),
                storageConfig.get(),
                apiComponent.get()
        );
    }
}
