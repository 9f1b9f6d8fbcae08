package lanrabex.network;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.core.HandlerProvider;
import lanrabex.bus.MessageDispatcher;
import lanrabex.device.DeviceLock;
import lanrabex.device.StorageConfig;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestHandler;
import ru.pelraro.notify.core.requests.RequestManager;

/**
 * Dagger factory. Each get() builds a new RequestManager, and no instance is shared between calls.
 */
public final class RequestManagerFactory implements Factory<RequestManager> {
  public final Provider<HandlerProvider> settingsProvider;

  public final Provider<NetworkManager> networkManagerProvider;

  public final Provider<StorageConfig> preferencesProvider;

  public final Provider<MessageDispatcher> dispatcherProvider;

  public final Provider<DeviceLock> configProvider;

  public final Provider<RequestHandler> requestHandlerProvider;

  /**
   * Field names do not follow their types, so go by the declared Provider types.
   */
  public RequestManagerFactory(Provider<HandlerProvider> settingsProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<StorageConfig> preferencesProvider,
      Provider<MessageDispatcher> dispatcherProvider,
      Provider<DeviceLock> configProvider,
      Provider<RequestHandler> requestHandlerProvider) {
    this.settingsProvider = settingsProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.preferencesProvider = preferencesProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.configProvider = configProvider;
    this.requestHandlerProvider = requestHandlerProvider;
  }

  @Override
  public RequestManager get() {
    // Arguments are passed by position, so their order must match the RequestManager constructor.
    // The request handler is wrapped in DoubleCheck.lazy, which resolves it on first use and then
    // reuses it for that manager.
    return new RequestManager(
        settingsProvider.get(),
        networkManagerProvider.get(),
        preferencesProvider.get(),
        dispatcherProvider.get(),
        configProvider.get(),
        DoubleCheck.lazy(requestHandlerProvider));
  }
}
