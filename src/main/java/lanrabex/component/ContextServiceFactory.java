/*
 * Builds a SettingsManager from ten injected providers. The constructor only stores them, and each
 * get() call creates a new SettingsManager. It hands over the message dispatcher and handler
 * provider as ready instances, and the other eight providers as lazy holders. Every call reuses
 * the same stored providers but wraps them in new lazy holders, so a value cached by one manager's
 * holder is not cached for another manager's.
 */
package lanrabex.component;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.config.ConfigCache;
import lanrabex.core.AlarmScheduler;
import lanrabex.core.HandlerProvider;
import lanrabex.device.InstanceInfo;
import lanrabex.device.StorageConfig;
import lanrabex.request.RequestFactory;
import ru.pelraro.notify.core.requests.RequestExecutor;

public final class ContextServiceFactory implements Factory<SettingsManager> {
  /**
   * Resolved at once in get(), so whatever it provides is created whenever a SettingsManager is
   * built.
   */
  public final Provider<MessageDispatcher> busProvider;

  public final Provider<HandlerProvider> handlerProvider;

  public final Provider<EventsStorage> eventManagerProvider;

  public final Provider<InstanceInfo> instanceInfoProvider;

  public final Provider<AlarmScheduler> alarmSchedulerProvider;

  public final Provider<RequestExecutor> requestProvider;

  public final Provider<RequestFactory> requestFactoryProvider;

  public final Provider<StorageConfig> storageProvider;

  /**
   * A provider of the Context rather than the Context itself; get() passes it lazily, so the
   * Context is fetched only when the manager first asks for it.
   */
  public final Provider<Context> context;

  public final Provider<ConfigCache> configCacheProvider;

  /**
   * Only stores the providers and calls none of them, so building this factory creates no
   * dependency; each one is resolved in get() or later.
   */
  public ContextServiceFactory(Provider<MessageDispatcher> busProvider,
      Provider<HandlerProvider> handlerProvider, Provider<EventsStorage> eventManagerProvider,
      Provider<InstanceInfo> instanceInfoProvider, Provider<AlarmScheduler> alarmSchedulerProvider,
      Provider<RequestExecutor> requestProvider, Provider<RequestFactory> requestFactoryProvider,
      Provider<StorageConfig> storageProvider, Provider<Context> context,
      Provider<ConfigCache> configCacheProvider) {
    this.busProvider = busProvider;
    this.handlerProvider = handlerProvider;
    this.eventManagerProvider = eventManagerProvider;
    this.instanceInfoProvider = instanceInfoProvider;
    this.alarmSchedulerProvider = alarmSchedulerProvider;
    this.requestProvider = requestProvider;
    this.requestFactoryProvider = requestFactoryProvider;
    this.storageProvider = storageProvider;
    this.context = context;
    this.configCacheProvider = configCacheProvider;
  }

  /**
   * Returns a new SettingsManager on every call; this method keeps no reference to it and no
   * cache.
   */
  @Override
  public SettingsManager get() {
    // Order must match the SettingsManager constructor. Only busProvider and handlerProvider are
    // resolved here. Everything else, including the Context, is fetched through DoubleCheck.lazy
    // on first use, so creating the manager does not create those dependencies.
    return new SettingsManager(
        busProvider.get(), 
        handlerProvider.get(), 
        DoubleCheck.lazy(eventManagerProvider), 
        DoubleCheck.lazy(instanceInfoProvider), 
        DoubleCheck.lazy(alarmSchedulerProvider), 
        DoubleCheck.lazy(requestProvider), 
        DoubleCheck.lazy(requestFactoryProvider), 
        DoubleCheck.lazy(storageProvider), 
        DoubleCheck.lazy(context), 
        DoubleCheck.lazy(configCacheProvider));
  }
}
