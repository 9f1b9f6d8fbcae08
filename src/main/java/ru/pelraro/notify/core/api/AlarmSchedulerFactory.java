/*
 * Dagger factory that builds a new AlarmSchedulerImpl on each get(), taking the context and the
 * network config from their providers at that moment.
 */
package ru.pelraro.notify.core.api;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlarmSchedulerFactory implements Factory<AlarmSchedulerImpl> {
    public final Provider<Context> contextProvider;
    public final Provider<NotifyModule.NetworkConfig> configProvider;

    public AlarmSchedulerFactory(Provider<Context> contextProvider, Provider<NotifyModule.NetworkConfig> configProvider) {
        this.contextProvider = contextProvider;
        this.configProvider = configProvider;
    }

    @Override
    public AlarmSchedulerImpl get() {
        return new AlarmSchedulerImpl(contextProvider.get(), configProvider.get());
    }
}
