/*
 * Dagger factory that builds one NotifyManagerImpl per get() call from its three providers. It
 * keeps no instance between calls, so whether the managers inside are shared depends only on what
 * each provider returns.
 */
package lanrabex.banner;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotifyManagerFactory implements Factory<NotifyManagerImpl> {
    public final Provider<NotifyPushManager> pushManagerProvider;
    public final Provider<InAppManager> inAppManagerProvider;
    public final Provider<BannerManager> bannerManagerProvider;

    public NotifyManagerFactory(Provider<NotifyPushManager> pushManagerProvider,
                                Provider<InAppManager> inAppManagerProvider, Provider<BannerManager> bannerManagerProvider) {
        this.pushManagerProvider = pushManagerProvider;
        this.inAppManagerProvider = inAppManagerProvider;
        this.bannerManagerProvider = bannerManagerProvider;
    }

    @Override
    public NotifyManagerImpl get() {
        // Providers are asked in the constructor's argument order: push, then in-app, then banner.
        return new NotifyManagerImpl(pushManagerProvider.get(), inAppManagerProvider.get(), bannerManagerProvider.get());
    }
}
