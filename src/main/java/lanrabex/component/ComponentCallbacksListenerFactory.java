/*
 * Builds ComponentCallbacksListener instances from its three providers, and each get() returns a
 * new listener.
 */
package lanrabex.component;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;

public final class ComponentCallbacksListenerFactory implements Factory<ComponentCallbacksListener> {
  public final Provider<MessageDispatcher> eventBusProvider;

  public final Provider<Context> contextProvider;

  public final Provider<EventManager> analyticsProvider;

  public ComponentCallbacksListenerFactory(
      Provider<MessageDispatcher> eventBusProvider,
      Provider<Context> contextProvider,
      Provider<EventManager> analyticsProvider) {
    this.eventBusProvider = eventBusProvider;
    this.contextProvider = contextProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public ComponentCallbacksListener get() {
    // The dispatcher and context are resolved immediately. Analytics is wrapped in
    // DoubleCheck.lazy, so it is resolved on first use and then reused by this listener.
    return new ComponentCallbacksListener(eventBusProvider.get(), contextProvider.get(), DoubleCheck.lazy(analyticsProvider));
  }
}
