/*
 * Dagger factory that creates a new NotifySettings on every get. It resolves the handler provider
 * and the context from their providers at each call.
 */
package lanrabex.cache;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifySettingsFactory implements Factory<NotifySettings> {
	public final Provider<lanrabex.core.HandlerProvider> prefsProvider;

	public final Provider<Context> contextProvider;

	public NotifySettingsFactory(Provider<lanrabex.core.HandlerProvider> prefsProvider,
			Provider<Context> contextProvider) {
		this.prefsProvider = prefsProvider;
		this.contextProvider = contextProvider;
	}

	@Override
	public NotifySettings get() {
		return new NotifySettings(this.prefsProvider.get(), this.contextProvider.get());
	}
}
