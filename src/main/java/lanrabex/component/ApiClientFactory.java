package lanrabex.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.request.RequestFactory;
import ru.pelraro.lanrabex.api.UserPropertyManager2;
import ru.pelraro.notify.core.requests.RequestExecutor;

public final class ApiClientFactory implements Factory<UserPropertyManager2> {
  public final Provider<RequestExecutor> requestProvider;

  public final Provider<RequestFactory> logProvider;

  public ApiClientFactory(Provider<RequestExecutor> requestProvider,
      Provider<RequestFactory> logProvider) {
    this.requestProvider = requestProvider;
    this.logProvider = logProvider;
  }

  @Override
  public UserPropertyManager2 get() {
    // Both dependencies are lazy, so building UserPropertyManager2 creates neither until first
    // use.
    return new UserPropertyManager2(
        DoubleCheck.lazy(requestProvider), 
        DoubleCheck.lazy(logProvider));
  }
}
