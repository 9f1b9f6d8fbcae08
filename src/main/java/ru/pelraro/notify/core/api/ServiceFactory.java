package ru.pelraro.notify.core.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.session.SslFactoryProvider;

/**
 * This factory is unscoped. Each get() builds a new SessionService and reads all four providers
 * again, so any sharing comes from the providers passed in.
 */
public final class ServiceFactory implements Factory<SessionService> {
    public final Provider<Context> contextProvider;
    public final Provider<MessageDispatcher> busProvider;
    public final Provider<NotifyModule.NetworkConfig> configProvider;
    public final Provider<SslFactoryProvider> sslFactoryProvider;

    public ServiceFactory(Provider<Context> contextProvider, Provider<MessageDispatcher> busProvider, Provider<NotifyModule.NetworkConfig> configProvider, Provider<SslFactoryProvider> sslFactoryProvider) {
        this.contextProvider = contextProvider;
        this.busProvider = busProvider;
        this.configProvider = configProvider;
        this.sslFactoryProvider = sslFactoryProvider;
    }

    @Override
    public SessionService get() {
        return new SessionService(this.contextProvider.get(), this.busProvider.get(), this.configProvider.get(), this.sslFactoryProvider.get());
    }
}
