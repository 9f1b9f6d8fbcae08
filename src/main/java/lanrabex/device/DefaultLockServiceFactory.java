/*
 * Dagger factory that builds a fresh DefaultLockService from the provider's current Context on
 * every get call and keeps no instance itself.
 */
package lanrabex.device;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DefaultLockServiceFactory implements Factory<DefaultLockService> {
  public final Provider<Context> contextProvider;

  public DefaultLockServiceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DefaultLockService get() {
    return new DefaultLockService(contextProvider.get());
  }
}
