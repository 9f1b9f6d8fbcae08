/*
 * Builds a NotifyGcmHandler for dependency injection from seven providers. Each get call creates a
 * new handler: the message dispatcher, app resources and events storage are resolved at once,
 * while instance info, API settings, the request executor and the request factory are passed as
 * lazy handles.
 */
package lanrabex.push;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.component.AppResources;
import lanrabex.component.EventsStorage;
import lanrabex.device.InstanceInfo;
import lanrabex.request.RequestFactory;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;
import ru.pelraro.notify.core.requests.RequestExecutor;

public final class GcmFactory implements Factory<NotifyGcmHandler> {
   public final Provider<MessageDispatcher> dispatcherProvider;
   public final Provider<AppResources> appResourcesProvider;
   public final Provider<EventsStorage> eventsStorageProvider;
   public final Provider<InstanceInfo> instanceDataProvider;
   public final Provider<NotifyApiSettings> apiSettingsProvider;
   public final Provider<RequestExecutor> requestExecutorProvider;
   public final Provider<RequestFactory> requestFactoryProvider;

   public GcmFactory(Provider<MessageDispatcher> dispatcher, Provider<AppResources> appResources, Provider<EventsStorage> eventsStorage, Provider<InstanceInfo> instanceData, Provider<NotifyApiSettings> apiSettings, Provider<RequestExecutor> requestExecutor, Provider<RequestFactory> requestFactory) {
      this.dispatcherProvider = dispatcher;
      this.appResourcesProvider = appResources;
      this.eventsStorageProvider = eventsStorage;
      this.instanceDataProvider = instanceData;
      this.apiSettingsProvider = apiSettings;
      this.requestExecutorProvider = requestExecutor;
      this.requestFactoryProvider = requestFactory;
   }

   @Override
   public NotifyGcmHandler get() {
      // Each DoubleCheck.lazy wrapper calls its provider only when the handler first uses it and
      // keeps that instance for later uses, so those four dependencies are not built just by
      // creating the handler.
      return new NotifyGcmHandler(this.dispatcherProvider.get(), this.appResourcesProvider.get(), this.eventsStorageProvider.get(), DoubleCheck.lazy(this.instanceDataProvider), DoubleCheck.lazy(this.apiSettingsProvider), DoubleCheck.lazy(this.requestExecutorProvider), DoubleCheck.lazy(this.requestFactoryProvider));
   }
}
