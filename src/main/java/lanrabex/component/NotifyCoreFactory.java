/*
 * Builds an EventManager from eleven injected providers. The constructor stores them, and each
 * get() call creates a new EventManager. The dispatcher, handler provider, session provider and
 * core state are resolved during that call. The other seven are passed as lazy holders that fetch
 * their value on first use and then keep it.
 */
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

public final class NotifyCoreFactory implements Factory<EventManager> {
  public final Provider<MessageDispatcher> busProvider;

  public final Provider<HandlerProvider> handlerProvider;

  /**
   * Resolved at once in get(), unlike in NotifyApiFactory where the same type is passed lazily.
   */
  public final Provider<AppSessionProvider> sessionProvider;

  public final Provider<NotifyModule.CoreState> coreStateProvider;

  public final Provider<AlarmScheduler> alarmSchedulerProvider;

  public final Provider<RequestExecutor> requestProvider;

  /**
   * Despite its name, it supplies a StorageConfig and is passed lazily as the seventh argument.
   */
  public final Provider<StorageConfig> preferencesProvider;

  public final Provider<EventsDatabase> eventsDatabaseProvider;

  public final Provider<NotifyApiSettings> apiSettings;

  public final Provider<RequestFactory> requestFactoryProvider;

  /**
   * Passed last and lazily, so the DeviceLock is created only when the EventManager first uses it.
   */
  public final Provider<DeviceLock> lockProvider;

  /**
   * Stores the eleven providers without calling any of them; resolution waits until get().
   */
  public NotifyCoreFactory(Provider<MessageDispatcher> busProvider,
      Provider<HandlerProvider> handlerProvider, Provider<AppSessionProvider> sessionProvider,
      Provider<NotifyModule.CoreState> coreStateProvider, Provider<AlarmScheduler> alarmSchedulerProvider,
      Provider<RequestExecutor> requestProvider, Provider<StorageConfig> preferencesProvider,
      Provider<EventsDatabase> eventsDatabaseProvider, Provider<NotifyApiSettings> apiSettings,
      Provider<RequestFactory> requestFactoryProvider, Provider<DeviceLock> lockProvider) {
    this.busProvider = busProvider;
    this.handlerProvider = handlerProvider;
    this.sessionProvider = sessionProvider;
    this.coreStateProvider = coreStateProvider;
    this.alarmSchedulerProvider = alarmSchedulerProvider;
    this.requestProvider = requestProvider;
    this.preferencesProvider = preferencesProvider;
    this.eventsDatabaseProvider = eventsDatabaseProvider;
    this.apiSettings = apiSettings;
    this.requestFactoryProvider = requestFactoryProvider;
    this.lockProvider = lockProvider;
  }

  @Override
  public EventManager get() {
    // Argument order must match the EventManager constructor: the first four arguments are ready
    // instances and the last seven are lazy holders, so reordering the lines would pass the wrong
    // values.
    return new EventManager(
        busProvider.get(), 
        handlerProvider.get(), 
        sessionProvider.get(), 
        coreStateProvider.get(), 
        DoubleCheck.lazy(alarmSchedulerProvider), 
        DoubleCheck.lazy(requestProvider), 
        DoubleCheck.lazy(preferencesProvider), 
        DoubleCheck.lazy(eventsDatabaseProvider), 
        DoubleCheck.lazy(apiSettings), 
        DoubleCheck.lazy(requestFactoryProvider), 
        DoubleCheck.lazy(lockProvider));
  }
}
