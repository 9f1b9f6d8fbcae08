/*
 * Dagger factory for an SslFactoryProvider that routes socket factories through the module's
 * NetworkSyncInterceptor when one is set.
 */
package lanrabex.core;

import androidx.annotation.Nullable;

import dagger.internal.Factory;

import javax.net.ssl.SSLSocketFactory;

import lanrabex.session.SslFactoryProvider;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NotifyModule;

public final class IdProvider implements Factory<SslFactoryProvider> {
    public final NotifyModule module;

    public IdProvider(NotifyModule module) {
        this.module = module;
    }

    /**
     * The interceptor is read for every connection, so one set later through
     * NotificationFactory.setNetworkSyncInterceptor applies at once. Without one the factory is
     * kept.
     */
    @Override
    public SslFactoryProvider get() {
        // The NetworkConfig object is taken once per get(); only its interceptor field is read
        // later, on each getSSLFactory call.
        final NotifyModule.NetworkConfig config = this.module.networkConfig;
        return new SslFactoryProvider() {
            @Nullable
            @Override
            public SSLSocketFactory getSSLFactory(@Nullable SSLSocketFactory factory) {
                NetworkSyncInterceptor interceptor = config.interceptor;
                // With an interceptor, its result is returned as is, null included; without one,
                // the given factory passes through unchanged.
                return interceptor != null ? interceptor.getSSLFactory(factory) : factory;
            }
        };
    }
}
