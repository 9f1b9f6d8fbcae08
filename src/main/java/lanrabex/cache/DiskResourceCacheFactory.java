package lanrabex.cache;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory; every get() builds a new DiskResourceCache and so opens the disk cache again.
 */
public final class DiskResourceCacheFactory implements Factory<DiskResourceCache> {
	public final Provider<lanrabex.device.InstanceInfo> configProvider;

	public DiskResourceCacheFactory(Provider<lanrabex.device.InstanceInfo> configProvider) {
		this.configProvider = configProvider;
	}

	@Override
	public DiskResourceCache get() {
		DiskResourceCache result = new DiskResourceCache(this.configProvider.get());
		return result;
	}
}
