/*
 * Dagger factory that builds NotificationDisplayerImpl from four providers: context, message
 * queue, handler provider and notification resources. It keeps only the providers and asks them
 * for values on each get().
 */
package lanrabex.notification;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.core.HandlerProvider;

public final class NotificationDisplayerFactory implements Factory<NotificationDisplayerImpl> {
  public final Provider<Context> contextProvider;

  public final Provider<MessageDispatcher> queueProvider;

  public final Provider<HandlerProvider> dispatcherProvider;

  public final Provider<NotificationResources> resourcesProvider;

  public NotificationDisplayerFactory(Provider<Context> contextProvider,
      Provider<MessageDispatcher> queueProvider, Provider<HandlerProvider> dispatcherProvider,
      Provider<NotificationResources> resourcesProvider) {
    this.contextProvider = contextProvider;
    this.queueProvider = queueProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.resourcesProvider = resourcesProvider;
  }

  /**
   * Each call pulls one value from every provider and returns a new instance; nothing is cached
   * here.
   */
  @Override
  public NotificationDisplayerImpl get() {
    return new NotificationDisplayerImpl(contextProvider.get(), queueProvider.get(), dispatcherProvider.get(), resourcesProvider.get());
  }
}
