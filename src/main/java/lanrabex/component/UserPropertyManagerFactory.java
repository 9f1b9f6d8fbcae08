/*
 * Dagger factory that builds a new UserPropertyManagerImpl on each get(), wrapping its request
 * executor and request factory providers in lazy holders.
 */
package lanrabex.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.request.RequestFactory;
import ru.pelraro.lanrabex.api.UserPropertyManagerImpl;
import ru.pelraro.notify.core.requests.RequestExecutor;

public final class UserPropertyManagerFactory implements Factory<UserPropertyManagerImpl> {
  /**
   * Each Lazy asks its provider once, on its first get(), and keeps that result for later calls.
   */
  public final Provider<RequestExecutor> requestProvider;

  public final Provider<RequestFactory> requestFactoryProvider;

  public UserPropertyManagerFactory(Provider<RequestExecutor> requestProvider,
      Provider<RequestFactory> requestFactoryProvider) {
    this.requestProvider = requestProvider;
    this.requestFactoryProvider = requestFactoryProvider;
  }

  @Override
  public UserPropertyManagerImpl get() {
    // Both dependencies are lazy, so building UserPropertyManagerImpl creates neither until first
    // use.
    return new UserPropertyManagerImpl(
        DoubleCheck.lazy(requestProvider), 
        DoubleCheck.lazy(requestFactoryProvider));
  }
}
