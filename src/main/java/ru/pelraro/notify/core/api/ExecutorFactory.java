/*
 * Dagger factory for NotifyCore. It passes the message dispatcher, uncaught-exception handler,
 * core state and rejected-task handler straight from their providers, resolving each at the moment
 * get() runs. The device lock is not resolved here: it is handed over as a Lazy, so its provider
 * is only asked when NotifyCore first calls get() on it.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import java.util.concurrent.RejectedExecutionHandler;

import javax.inject.Provider;

import lanrabex.bus.MessageDispatcher;
import lanrabex.device.DeviceLock;

/**
 * Supplies a NotifyCore, built fresh on every get().
 */
public final class ExecutorFactory implements Factory<NotifyCore> {
    public final Provider<MessageDispatcher> dispatcherProvider;
    public final Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;
    public final Provider<NotifyModule.CoreState> coreStateProvider;
    public final Provider<RejectedExecutionHandler> rejectedHandlerProvider;
    public final Provider<DeviceLock> deviceLockProvider;

    public ExecutorFactory(Provider<MessageDispatcher> dispatcherProvider,
                           Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider,
                           Provider<NotifyModule.CoreState> coreStateProvider,
                           Provider<RejectedExecutionHandler> rejectedHandlerProvider,
                           Provider<DeviceLock> deviceLockProvider) {
        this.dispatcherProvider = dispatcherProvider;
        this.exceptionHandlerProvider = exceptionHandlerProvider;
        this.coreStateProvider = coreStateProvider;
        this.rejectedHandlerProvider = rejectedHandlerProvider;
        this.deviceLockProvider = deviceLockProvider;
    }

    @Override
    public NotifyCore get() {
        // DoubleCheck.lazy caches the first DeviceLock it obtains, so one NotifyCore keeps the
        // same lock on later Lazy.get() calls even when the provider itself is unscoped.
        return new NotifyCore(this.dispatcherProvider.get(), this.exceptionHandlerProvider.get(),
                this.coreStateProvider.get(), this.rejectedHandlerProvider.get(), DoubleCheck.lazy(this.deviceLockProvider));
    }
}
