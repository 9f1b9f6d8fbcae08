/*
 * Dagger factory for ConfigCache. It keeps one provider per constructor parameter and, in get(),
 * asks each for its current value and passes the values on in the constructor's order.
 */
package lanrabex.config;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.component.AppResources;
import lanrabex.core.HandlerProvider;
import lanrabex.device.DeviceLock;
import lanrabex.device.StorageConfig;
import ru.pelraro.lanrabex.api.PlatformManager;

/**
 * Builds a new ConfigCache on every get(); nothing is cached here.
 */
public final class ConfigCacheFactory implements Factory<ConfigCache> {
  /**
   * Providers are kept instead of values, so each get() may receive instances that differ from
   * earlier calls, depending on each provider's scope.
   */
  public final Provider<Context> contextProvider;
  public final Provider<DeviceLock> lockProvider;
  public final Provider<HandlerProvider> handlerProvider;
  public final Provider<MessageDispatcher> busProvider;
  public final Provider<AppResources> resourcesProvider;
  public final Provider<PlatformManager> platformManagerProvider;
  public final Provider<StorageConfig> storageProvider;

  public ConfigCacheFactory(Provider<Context> contextProvider, Provider<DeviceLock> lockProvider,
      Provider<HandlerProvider> handlerProvider, Provider<MessageDispatcher> busProvider,
      Provider<AppResources> resourcesProvider, Provider<PlatformManager> platformManagerProvider,
      Provider<StorageConfig> storageProvider) {
    this.contextProvider = contextProvider;
    this.lockProvider = lockProvider;
    this.handlerProvider = handlerProvider;
    this.busProvider = busProvider;
    this.resourcesProvider = resourcesProvider;
    this.platformManagerProvider = platformManagerProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public ConfigCache get() {
    // Argument order must match ConfigCache's constructor: context, lock, handler, bus, resources,
    // platform manager, storage; every provider is called once per get().
    return new ConfigCache(contextProvider.get(), lockProvider.get(), handlerProvider.get(),
        busProvider.get(), resourcesProvider.get(), platformManagerProvider.get(), storageProvider.get());
  }
}
