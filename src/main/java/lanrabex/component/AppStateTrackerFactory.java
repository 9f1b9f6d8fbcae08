/*
 * Builds AppStateTracker instances from four providers. Each get() creates a new tracker.
 */
package lanrabex.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.core.HandlerProvider;
import lanrabex.session.IdGenerator;

public final class AppStateTrackerFactory implements Factory<AppStateTracker> {
  public final Provider<HandlerProvider> handlerProvider;

  public final Provider<MessageDispatcher> eventBusProvider;

  public final Provider<IdGenerator> idGeneratorProvider;

  public final Provider<EventManager> analyticsProvider;

  public AppStateTrackerFactory(
      Provider<HandlerProvider> handlerProvider,
      Provider<MessageDispatcher> eventBusProvider,
      Provider<IdGenerator> idGeneratorProvider,
      Provider<EventManager> analyticsProvider) {
    this.handlerProvider = handlerProvider;
    this.eventBusProvider = eventBusProvider;
    this.idGeneratorProvider = idGeneratorProvider;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public AppStateTracker get() {
    // The handler provider and dispatcher are resolved at once. The id generator and analytics are
    // wrapped in DoubleCheck.lazy, so each is resolved only on its first get() and that instance
    // is reused for this tracker.
    return new AppStateTracker(handlerProvider.get(), eventBusProvider.get(), DoubleCheck.lazy(idGeneratorProvider), DoubleCheck.lazy(analyticsProvider));
  }
}
