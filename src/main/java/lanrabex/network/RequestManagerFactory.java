/*
 * Builds a RequestManager for dependency injection from six providers. Each get call creates a new
 * RequestManager; five dependencies are resolved immediately from their providers, while the
 * RequestHandler is passed as a lazy handle.
 */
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

public final class RequestManagerFactory implements Factory<RequestManager> {
  public final Provider<HandlerProvider> handlerProvider;

  public final Provider<NetworkManager> networkManagerProvider;

  public final Provider<StorageConfig> storageConfigProvider;

  public final Provider<MessageDispatcher> dispatcherProvider;

  public final Provider<DeviceLock> deviceLockProvider;

  public final Provider<RequestHandler> requestHandlerProvider;

  public RequestManagerFactory(Provider<HandlerProvider> handlerProvider,
      Provider<NetworkManager> networkManagerProvider,
      Provider<StorageConfig> storageConfigProvider,
      Provider<MessageDispatcher> dispatcherProvider,
      Provider<DeviceLock> deviceLockProvider,
      Provider<RequestHandler> requestHandlerProvider) {
    this.handlerProvider = handlerProvider;
    this.networkManagerProvider = networkManagerProvider;
    this.storageConfigProvider = storageConfigProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.deviceLockProvider = deviceLockProvider;
    this.requestHandlerProvider = requestHandlerProvider;
  }

  @Override
  public RequestManager get() {
    // DoubleCheck.lazy defers creating the RequestHandler until the manager first asks for it and
    // then returns that same instance on every later request through this handle; the other
    // arguments are fetched now, in constructor order.
    return new RequestManager(
        handlerProvider.get(),
        networkManagerProvider.get(),
        storageConfigProvider.get(),
        dispatcherProvider.get(),
        deviceLockProvider.get(),
        DoubleCheck.lazy(requestHandlerProvider));
  }
}
