package lanrabex.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.banner.InAppComponent;
import lanrabex.bus.MessageDispatcher;
import lanrabex.config.ConfigCache;
import lanrabex.core.HandlerProvider;
import lanrabex.device.InstanceInfo;
import lanrabex.events.EventsDatabase;
import lanrabex.image.ImageLoader;
import lanrabex.permissions.InstallReferrerComponent;
import lanrabex.system.ActivityTracker;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.UserPropertyManager;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.RequestExecutor;

/**
 * Builds a new NotificationApiImpl on every get(); each instance gets its own Lazy wrappers.
 */
public final class NotifyApiFactory implements Factory<NotificationApiImpl> {
  public final Provider<MessageDispatcher> storage;

  public final Provider<HandlerProvider> settingsProvider;

  public final Provider<NotifyModule.CoreState> transportProvider;

  public final Provider<InstanceInfo> preferencesProvider;

  public final Provider<AppSessionProvider> configProvider;

  public final Provider<RequestExecutor> requestProvider;

  public final Provider<EventsStorage> taskProvider;

  public final Provider<NotifyApiSettings> apiSettings;

  public final Provider<ConfigCache> deviceProvider;

  public final Provider<EventsDatabase> clientProvider;

  public final Provider<Object> objectProvider;

  public final Provider<NetworkManager> networkManager;

  public final Provider<InAppComponent> pushProvider;

  public final Provider<ImageLoader> logProvider;

  public final Provider<ActivityTracker> sessionProvider;

  public final Provider<ComponentCallbacksListener> handlerProvider;

  public final Provider<InstallReferrerComponent> scheduleProvider;

  public final Provider<UserPropertyManager> listenerProvider;

  /**
   * Only stores the providers; nothing is resolved until get() is called.
   */
  public NotifyApiFactory(Provider<MessageDispatcher> storage,
      Provider<HandlerProvider> settingsProvider,
      Provider<NotifyModule.CoreState> transportProvider,
      Provider<InstanceInfo> preferencesProvider, Provider<AppSessionProvider> configProvider,
      Provider<RequestExecutor> requestProvider, Provider<EventsStorage> taskProvider,
      Provider<NotifyApiSettings> apiSettings, Provider<ConfigCache> deviceProvider,
      Provider<EventsDatabase> clientProvider, Provider<Object> objectProvider,
      Provider<NetworkManager> networkManager, Provider<InAppComponent> pushProvider,
      Provider<ImageLoader> logProvider, Provider<ActivityTracker> sessionProvider,
      Provider<ComponentCallbacksListener> handlerProvider,
      Provider<InstallReferrerComponent> scheduleProvider,
      Provider<UserPropertyManager> listenerProvider) {
    this.storage = storage;
    this.settingsProvider = settingsProvider;
    this.transportProvider = transportProvider;
    this.preferencesProvider = preferencesProvider;
    this.configProvider = configProvider;
    this.requestProvider = requestProvider;
    this.taskProvider = taskProvider;
    this.apiSettings = apiSettings;
    this.deviceProvider = deviceProvider;
    this.clientProvider = clientProvider;
    this.objectProvider = objectProvider;
    this.networkManager = networkManager;
    this.pushProvider = pushProvider;
    this.logProvider = logProvider;
    this.sessionProvider = sessionProvider;
    this.handlerProvider = handlerProvider;
    this.scheduleProvider = scheduleProvider;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public NotificationApiImpl get() {
    // Argument order must match the NotificationApiImpl constructor. Only storage,
    // settingsProvider, transportProvider and sessionProvider are resolved here. sessionProvider
    // sits fifteenth but is still eager, so its instance exists before the API object is built.
    // All other dependencies are created on first use through DoubleCheck.lazy, which then keeps
    // returning that first value.
    return new NotificationApiImpl(
        storage.get(), 
        settingsProvider.get(), 
        transportProvider.get(), 
        DoubleCheck.lazy(preferencesProvider), 
        DoubleCheck.lazy(configProvider), 
        DoubleCheck.lazy(requestProvider), 
        DoubleCheck.lazy(taskProvider), 
        DoubleCheck.lazy(apiSettings), 
        DoubleCheck.lazy(deviceProvider), 
        DoubleCheck.lazy(clientProvider), 
        DoubleCheck.lazy(objectProvider), 
        DoubleCheck.lazy(networkManager), 
        DoubleCheck.lazy(pushProvider), 
        DoubleCheck.lazy(logProvider), 
        sessionProvider.get(), 
        DoubleCheck.lazy(handlerProvider), 
        DoubleCheck.lazy(scheduleProvider), 
        DoubleCheck.lazy(listenerProvider));
  }
}
