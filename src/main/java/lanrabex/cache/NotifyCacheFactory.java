/*
 * Dagger factory for NotifyCache that does construction and field injection in one step. Context
 * is resolved at once. StorageConfig and AppResources are wrapped in DoubleCheck lazies, each
 * resolved once on first use.
 */
package lanrabex.cache;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.component.AppResources;
import lanrabex.device.StorageConfig;

public final class NotifyCacheFactory implements Factory<NotifyCache> {
	public final Provider<Context> contextProvider;

	public final Provider<StorageConfig> configProvider;

	public final Provider<AppResources> managerProvider;

	public NotifyCacheFactory(Provider<Context> contextProvider, Provider<StorageConfig> configProvider,
			Provider<AppResources> managerProvider) {
		this.contextProvider = contextProvider;
		this.configProvider = configProvider;
		this.managerProvider = managerProvider;
	}

	@Override
	public NotifyCache get() {
		NotifyCache result = new NotifyCache(this.contextProvider.get(), DoubleCheck.lazy(this.configProvider));
		// Field injection happens after construction; without it, getId would find managerLazy
		// unset.
		result.managerLazy = DoubleCheck.lazy(this.managerProvider);
		return result;
	}
}
