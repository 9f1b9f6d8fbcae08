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

/**
 * Builds a new SettingsManager on every get(); nothing is cached here.
 */
public final class ContextServiceFactory implements Factory<SettingsManager> {
  public final Provider<MessageDispatcher> storage;

  public final Provider<HandlerProvider> settingsProvider;

  public final Provider<EventsStorage> taskProvider;

  public final Provider<InstanceInfo> preferencesProvider;

  public final Provider<AlarmScheduler> cacheProvider;

  public final Provider<RequestExecutor> requestProvider;

  public final Provider<RequestFactory> logProvider;

  public final Provider<StorageConfig> scheduleProvider;

  public final Provider<Context> context;

  public final Provider<ConfigCache> deviceProvider;

  /**
   * Only keeps the providers; no dependency is requested until get() is called.
   */
  public ContextServiceFactory(Provider<MessageDispatcher> storage,
      Provider<HandlerProvider> settingsProvider, Provider<EventsStorage> taskProvider,
      Provider<InstanceInfo> preferencesProvider, Provider<AlarmScheduler> cacheProvider,
      Provider<RequestExecutor> requestProvider, Provider<RequestFactory> logProvider,
      Provider<StorageConfig> scheduleProvider, Provider<Context> context,
      Provider<ConfigCache> deviceProvider) {
    this.storage = storage;
    this.settingsProvider = settingsProvider;
    this.taskProvider = taskProvider;
    this.preferencesProvider = preferencesProvider;
    this.cacheProvider = cacheProvider;
    this.requestProvider = requestProvider;
    this.logProvider = logProvider;
    this.scheduleProvider = scheduleProvider;
    this.context = context;
    this.deviceProvider = deviceProvider;
  }

  @Override
  public SettingsManager get() {
    // Order must match the SettingsManager constructor. Only storage and settingsProvider are
    // resolved here. Everything else, including the Context, is fetched through DoubleCheck.lazy
    // on first use, so creating the manager does not create those dependencies.
    return new SettingsManager(
        storage.get(), 
        settingsProvider.get(), 
        DoubleCheck.lazy(taskProvider), 
        DoubleCheck.lazy(preferencesProvider), 
        DoubleCheck.lazy(cacheProvider), 
        DoubleCheck.lazy(requestProvider), 
        DoubleCheck.lazy(logProvider), 
        DoubleCheck.lazy(scheduleProvider), 
        DoubleCheck.lazy(context), 
        DoubleCheck.lazy(deviceProvider));
  }
}
