/*
 * Dagger factory for NotifyPushManager that holds one provider per constructor argument. get()
 * pulls four dependencies at once and wraps the analytics provider in DoubleCheck.lazy, so
 * EventsStorage is fetched only when that manager first asks for it and is then reused by it.
 */
package lanrabex.banner;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.component.EventsStorage;
import lanrabex.device.StorageConfig;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;

/**
 * Creates a new NotifyPushManager on every get().
 */
public final class NotifyPushManagerFactory implements Factory<NotifyPushManager>
{
	public final Provider<MessageDispatcher> messageBusProvider;
	public final Provider<StorageConfig> storageConfigProvider;
	public final Provider<CoreState> coreStateProvider;
	public final Provider<NotifyApiComponent> apiComponentProvider;
	public final Provider<EventsStorage> analyticsProvider;

	public NotifyPushManagerFactory(Provider<MessageDispatcher> messageBusProvider, Provider<StorageConfig> storageConfigProvider, Provider<CoreState> coreStateProvider, Provider<NotifyApiComponent> apiComponentProvider, Provider<EventsStorage> analyticsProvider) {
		this.messageBusProvider = messageBusProvider;
		this.storageConfigProvider = storageConfigProvider;
		this.coreStateProvider = coreStateProvider;
		this.apiComponentProvider = apiComponentProvider;
		this.analyticsProvider = analyticsProvider;
	}

	@Override
	public NotifyPushManager get() {
		// Arguments follow the NotifyPushManager constructor order: bus, storage config, core
		// state, API component, then lazy analytics.
		return new NotifyPushManager(messageBusProvider.get(), storageConfigProvider.get(), coreStateProvider.get(), apiComponentProvider.get(), DoubleCheck.lazy(analyticsProvider));
	}
}
