/*
 * Dagger factory that builds a new DiskResourceCache on every get. Each build opens the disk cache
 * again from the current InstanceInfo.
 */
package lanrabex.cache;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiskResourceCacheFactory implements Factory<DiskResourceCache> {
	public final Provider<lanrabex.device.InstanceInfo> instanceInfoProvider;

	public DiskResourceCacheFactory(Provider<lanrabex.device.InstanceInfo> instanceInfoProvider) {
		this.instanceInfoProvider = instanceInfoProvider;
	}

	@Override
	public DiskResourceCache get() {
		return new DiskResourceCache(this.instanceInfoProvider.get());
	}
}
