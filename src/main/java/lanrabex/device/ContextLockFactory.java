/*
 * Dagger factory that builds a new ContextLock on every get call, taking the Context from the
 * injected provider at that moment.
 */
package lanrabex.device;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextLockFactory implements Factory<ContextLock> {
  public final Provider<Context> contextProvider;

  public ContextLockFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContextLock get() {
    return new ContextLock(contextProvider.get());
  }
}
