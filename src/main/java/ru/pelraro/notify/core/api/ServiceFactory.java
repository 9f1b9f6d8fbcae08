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
    public final Provider<SslFactoryProvider> idProvider;

    public ServiceFactory(Provider<Context> provider, Provider<MessageDispatcher> provider2, Provider<NotifyModule.NetworkConfig> provider3, Provider<SslFactoryProvider> provider4) {
        this.contextProvider = provider;
        this.busProvider = provider2;
        this.configProvider = provider3;
        this.idProvider = provider4;
    }

    @Override
    public SessionService get() {
        return new SessionService(this.contextProvider.get(), this.busProvider.get(), this.configProvider.get(), this.idProvider.get());
    }
}
