/*
 * Builds a NotificationApiImpl from eighteen injected providers. The constructor only stores them,
 * and each get() call creates a new NotificationApiImpl. Four providers are resolved during that
 * call, and the other fourteen are passed as lazy holders that call their provider on first use.
 * The stored providers are shared by all calls, but each call makes new lazy holders, so cached
 * values are not shared between API objects built here.
 */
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

public final class NotifyApiFactory implements Factory<NotificationApiImpl> {
  public final Provider<MessageDispatcher> busProvider;

  public final Provider<HandlerProvider> handlerProvider;

  /**
   * Resolved at once in get() and passed third, so the core state must be available when the API
   * object is built.
   */
  public final Provider<NotifyModule.CoreState> coreStateProvider;

  public final Provider<InstanceInfo> instanceInfoProvider;

  /**
   * Passed lazily as the fifth argument, so the session provider is created only when the API
   * object first needs it.
   */
  public final Provider<AppSessionProvider> sessionProvider;

  public final Provider<RequestExecutor> requestProvider;

  public final Provider<EventsStorage> eventManagerProvider;

  public final Provider<NotifyApiSettings> apiSettings;

  public final Provider<ConfigCache> configCacheProvider;

  public final Provider<EventsDatabase> eventsDatabaseProvider;

  /**
   * Typed only as Object, so the NotificationApiImpl constructor receives a Lazy of Object, and
   * nothing here narrows what that binding supplies.
   */
  public final Provider<Object> objectProvider;

  public final Provider<NetworkManager> networkManager;

  public final Provider<InAppComponent> inAppComponentProvider;

  public final Provider<ImageLoader> imageLoaderProvider;

  /**
   * The only provider after the third that get() calls directly, so the activity tracker is
   * created or fetched on every get() call.
   */
  public final Provider<ActivityTracker> activityTrackerProvider;

  public final Provider<ComponentCallbacksListener> componentCallbacksProvider;

  public final Provider<InstallReferrerComponent> installReferrerProvider;

  public final Provider<UserPropertyManager> userPropertyManagerProvider;

  /**
   * Stores the eighteen providers in the same order as the fields and calls none of them, so
   * building this factory has no side effects on its dependencies.
   */
  public NotifyApiFactory(Provider<MessageDispatcher> busProvider,
      Provider<HandlerProvider> handlerProvider,
      Provider<NotifyModule.CoreState> coreStateProvider,
      Provider<InstanceInfo> instanceInfoProvider, Provider<AppSessionProvider> sessionProvider,
      Provider<RequestExecutor> requestProvider, Provider<EventsStorage> eventManagerProvider,
      Provider<NotifyApiSettings> apiSettings, Provider<ConfigCache> configCacheProvider,
      Provider<EventsDatabase> eventsDatabaseProvider, Provider<Object> objectProvider,
      Provider<NetworkManager> networkManager, Provider<InAppComponent> inAppComponentProvider,
      Provider<ImageLoader> imageLoaderProvider, Provider<ActivityTracker> activityTrackerProvider,
      Provider<ComponentCallbacksListener> componentCallbacksProvider,
      Provider<InstallReferrerComponent> installReferrerProvider,
      Provider<UserPropertyManager> userPropertyManagerProvider) {
    this.busProvider = busProvider;
    this.handlerProvider = handlerProvider;
    this.coreStateProvider = coreStateProvider;
    this.instanceInfoProvider = instanceInfoProvider;
    this.sessionProvider = sessionProvider;
    this.requestProvider = requestProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.apiSettings = apiSettings;
    this.configCacheProvider = configCacheProvider;
    this.eventsDatabaseProvider = eventsDatabaseProvider;
    this.objectProvider = objectProvider;
    this.networkManager = networkManager;
    this.inAppComponentProvider = inAppComponentProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.activityTrackerProvider = activityTrackerProvider;
    this.componentCallbacksProvider = componentCallbacksProvider;
    this.installReferrerProvider = installReferrerProvider;
    this.userPropertyManagerProvider = userPropertyManagerProvider;
  }

  /**
   * Each call builds a new NotificationApiImpl; this method keeps no reference to it and caches
   * nothing itself.
   */
  @Override
  public NotificationApiImpl get() {
    // Argument order must match the NotificationApiImpl constructor. Only busProvider,
    // handlerProvider, coreStateProvider and activityTrackerProvider are resolved here. activityTrackerProvider
    // sits fifteenth but is still eager, so its instance exists before the API object is built.
    // All other dependencies are created on first use through DoubleCheck.lazy, which then keeps
    // returning that first value.
    return new NotificationApiImpl(
        busProvider.get(), 
        handlerProvider.get(), 
        coreStateProvider.get(), 
        DoubleCheck.lazy(instanceInfoProvider), 
        DoubleCheck.lazy(sessionProvider), 
        DoubleCheck.lazy(requestProvider), 
        DoubleCheck.lazy(eventManagerProvider), 
        DoubleCheck.lazy(apiSettings), 
        DoubleCheck.lazy(configCacheProvider), 
        DoubleCheck.lazy(eventsDatabaseProvider), 
        DoubleCheck.lazy(objectProvider), 
        DoubleCheck.lazy(networkManager), 
        DoubleCheck.lazy(inAppComponentProvider), 
        DoubleCheck.lazy(imageLoaderProvider), 
        activityTrackerProvider.get(), 
        DoubleCheck.lazy(componentCallbacksProvider), 
        DoubleCheck.lazy(installReferrerProvider), 
        DoubleCheck.lazy(userPropertyManagerProvider));
  }
}
