/*
 * Dagger factory that builds a new NotifyImageLoader on every get. The stored providers are not
 * touched until get runs. Each call wraps the request executor, resource cache and event manager
 * providers in new DoubleCheck lazies, so every loader keeps its own memoized handles. The
 * remaining dependencies are fetched from their providers at each call.
 */
package lanrabex.image;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.cache.ResourceCache;
import lanrabex.component.EventManager;
import lanrabex.request.RequestFactory;
import lanrabex.core.HandlerProvider;

import ru.pelraro.notify.core.requests.RequestExecutor;

/**
 * Dagger factory; request factory, event bus, handler provider and context are resolved at once, while
 * the request executor, resource cache and event manager are DoubleCheck lazies resolved once on
 * first use.
 */
public final class NotifyImageLoaderFactory implements Factory<NotifyImageLoader> {
	/**
	 * Held as a provider and turned into a lazy only inside get.
	 */
	public final Provider<RequestExecutor> requestManagerProvider;

	public final Provider<RequestFactory> requestFactoryProvider;

	public final Provider<MessageDispatcher> eventBusProvider;

	public final Provider<ResourceCache> cacheProvider;

	public final Provider<HandlerProvider> handlerProvider;

	public final Provider<Context> contextProvider;

	public final Provider<EventManager> analyticsProvider;

	public NotifyImageLoaderFactory(Provider<RequestExecutor> requestManagerProvider,
			Provider<RequestFactory> requestFactoryProvider, Provider<MessageDispatcher> eventBusProvider,
			Provider<ResourceCache> cacheProvider, Provider<HandlerProvider> handlerProvider,
			Provider<Context> contextProvider, Provider<EventManager> analyticsProvider) {
		this.requestManagerProvider = requestManagerProvider;
		this.requestFactoryProvider = requestFactoryProvider;
		this.eventBusProvider = eventBusProvider;
		this.cacheProvider = cacheProvider;
		this.handlerProvider = handlerProvider;
		this.contextProvider = contextProvider;
		this.analyticsProvider = analyticsProvider;
	}

	@Override
	public NotifyImageLoader get() {
		// Arguments follow the constructor order: executor lazy, request factory, event bus, cache
		// lazy, handler provider, context, analytics lazy.
		return new NotifyImageLoader(DoubleCheck.lazy(this.requestManagerProvider), this.requestFactoryProvider.get(),
				this.eventBusProvider.get(), DoubleCheck.lazy(this.cacheProvider), this.handlerProvider.get(),
				this.contextProvider.get(), DoubleCheck.lazy(this.analyticsProvider));
	}
}
