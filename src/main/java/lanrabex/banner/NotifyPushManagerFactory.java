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
 * Creates a new NotifyPushManager on every get(). settingsProvider supplies the CoreState argument
 * and databaseProvider the StorageConfig.
 */
public final class NotifyPushManagerFactory implements Factory<NotifyPushManager>
{
	public final Provider<MessageDispatcher> messageBusProvider;
	public final Provider<StorageConfig> databaseProvider;
	public final Provider<CoreState> settingsProvider;
	public final Provider<NotifyApiComponent> apiComponentProvider;
	public final Provider<EventsStorage> analyticsProvider;

	public NotifyPushManagerFactory(Provider<MessageDispatcher> messageBusProvider, Provider<StorageConfig> databaseProvider, Provider<CoreState> settingsProvider, Provider<NotifyApiComponent> apiComponentProvider, Provider<EventsStorage> analyticsProvider) {
		this.messageBusProvider = messageBusProvider;
		this.databaseProvider = databaseProvider;
		this.settingsProvider = settingsProvider;
		this.apiComponentProvider = apiComponentProvider;
		this.analyticsProvider = analyticsProvider;
	}

	@Override
	public NotifyPushManager get() {
		// DoubleCheck.lazy defers obtaining EventsStorage until the first analytics.get() and
		// returns that same instance afterwards.
		return new NotifyPushManager(messageBusProvider.get(), databaseProvider.get(), settingsProvider.get(), apiComponentProvider.get(), DoubleCheck.lazy(analyticsProvider));
	}
}
