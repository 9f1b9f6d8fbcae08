package lanrabex.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.core.AlarmScheduler;
import lanrabex.core.HandlerProvider;
import lanrabex.device.DeviceLock;
import lanrabex.device.StorageConfig;
import lanrabex.events.EventsDatabase;
import lanrabex.request.RequestFactory;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.RequestExecutor;

/**
 * Builds a new EventManager on every get(); this factory does not cache the result.
 */
public final class NotifyCoreFactory implements Factory<EventManager> {
  public final Provider<MessageDispatcher> storage;

  public final Provider<HandlerProvider> settingsProvider;

  public final Provider<AppSessionProvider> configProvider;

  public final Provider<NotifyModule.CoreState> transportProvider;

  public final Provider<AlarmScheduler> cacheProvider;

  public final Provider<RequestExecutor> requestProvider;

  public final Provider<StorageConfig> preferencesProvider;

  public final Provider<EventsDatabase> clientProvider;

  public final Provider<NotifyApiSettings> apiSettings;

  public final Provider<RequestFactory> accountProvider;

  public final Provider<DeviceLock> eventProvider;

  /**
   * Only keeps the providers; no dependency is requested until get() is called.
   */
  public NotifyCoreFactory(Provider<MessageDispatcher> storage,
      Provider<HandlerProvider> settingsProvider, Provider<AppSessionProvider> configProvider,
      Provider<NotifyModule.CoreState> transportProvider, Provider<AlarmScheduler> cacheProvider,
      Provider<RequestExecutor> requestProvider, Provider<StorageConfig> preferencesProvider,
      Provider<EventsDatabase> clientProvider, Provider<NotifyApiSettings> apiSettings,
      Provider<RequestFactory> accountProvider, Provider<DeviceLock> eventProvider) {
    this.storage = storage;
    this.settingsProvider = settingsProvider;
    this.configProvider = configProvider;
    this.transportProvider = transportProvider;
    this.cacheProvider = cacheProvider;
    this.requestProvider = requestProvider;
    this.preferencesProvider = preferencesProvider;
    this.clientProvider = clientProvider;
    this.apiSettings = apiSettings;
    this.accountProvider = accountProvider;
    this.eventProvider = eventProvider;
  }

  @Override
  public EventManager get() {
    // Arguments are positional and must follow the EventManager constructor order. The first four
    // are resolved now, so they are created together with the manager. The rest are wrapped in
    // DoubleCheck.lazy, which calls the provider on first get() and then keeps returning that same
    // value for this manager.
    return new EventManager(
        storage.get(), 
        settingsProvider.get(), 
        configProvider.get(), 
        transportProvider.get(), 
        DoubleCheck.lazy(cacheProvider), 
        DoubleCheck.lazy(requestProvider), 
        DoubleCheck.lazy(preferencesProvider), 
        DoubleCheck.lazy(clientProvider), 
        DoubleCheck.lazy(apiSettings), 
        DoubleCheck.lazy(accountProvider), 
        DoubleCheck.lazy(eventProvider));
  }
}
