package ru.pelraro.notify.core.api;

import android.content.Context;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;

import java.util.concurrent.RejectedExecutionHandler;

import javax.inject.Provider;

import lanrabex.core.AlarmScheduler;
import lanrabex.core.ApiDependencies;
import lanrabex.core.ContextProvider;
import lanrabex.core.HandlerProvider;
import lanrabex.core.RejectedExecutionHandlerFactory;
import lanrabex.core.UncaughtExceptionHandlerFactory;
import lanrabex.device.ContextLock;
import lanrabex.device.ContextLockFactory;
import lanrabex.device.DefaultLockService;
import lanrabex.device.DefaultLockServiceFactory;
import lanrabex.device.DeviceLock;
import lanrabex.device.DataStore;
import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageDispatcherFactory;
import lanrabex.session.IdGenerator;
import lanrabex.session.SecureIdGeneratorFactory;
import lanrabex.sim.SimCardDataProvider;
import lanrabex.sim.SimCardReaderFactory;

/**
 * Wires the library's shared objects. Providers wrapped in DoubleCheck give one instance per
 * component. The others call their factory again on every get().
 */
public final class NotifyComponent implements ApiDependencies {
    public Provider<RejectedExecutionHandler> rejectedHandlerProvider;
    public Provider<IdGenerator> sessionIdGeneratorProvider;
    public Provider<DefaultLockService> lockProvider;
    public Provider<Thread.UncaughtExceptionHandler> exceptionHandlerProvider;
    public Provider<ContextLock> locationProvider;
    public Provider<SimCardDataProvider> simCardReaderProvider;
    public Provider<MessageDispatcher> busProvider;
    public Provider<Context> contextProvider;
    public Provider<NotifyCore> primaryProvider;
    public Provider<NotifyModule.CoreState> coreStateProvider;
    public Provider<AlarmScheduler> alarmManagerProvider;

    public NotifyComponent(NotifyModule module) {
        initialize(module);
    }

    @Override
    public HandlerProvider get() {
        return primaryProvider.get();
    }

    @Override
    public DeviceLock getLock() {
        return lockProvider.get();
    }

    @Override
    public MessageDispatcher getBus() {
        return busProvider.get();
    }

    @Override
    public AlarmScheduler getAlarmManager() {
        return alarmManagerProvider.get();
    }

    @Override
    public DataStore getLocation() {
        return locationProvider.get();
    }

    @Override
    public IdGenerator getSessionIdGenerator() {
        return sessionIdGeneratorProvider.get();
    }

    @Override
    public SimCardDataProvider getSimCardReader() {
        return simCardReaderProvider.get();
    }

    public final void initialize(NotifyModule module) {
        // The core and the bus depend on each other, so the core starts as an empty placeholder.
        // Calling get() on it before setDelegate below throws.
        DelegateFactory delegateFactory = new DelegateFactory<NotifyCore>();
        this.primaryProvider = delegateFactory;
        // The bus is built around the placeholder provider, not a core instance. It must not
        // resolve the core while it is being created.
        this.busProvider = (Provider) DoubleCheck.provider(new MessageDispatcherFactory(delegateFactory));
        this.exceptionHandlerProvider = new UncaughtExceptionHandlerFactory(module);
        this.coreStateProvider = new CoreStateFactory(module);
        this.rejectedHandlerProvider = new RejectedExecutionHandlerFactory(module);
        // This plain factory over the module is shared by every context-based provider below.
        this.contextProvider = new ContextProvider(module);
        this.lockProvider = DoubleCheck.provider(new DefaultLockServiceFactory(this.contextProvider));
        // This must come after the bus, exception handler, core state, rejection handler and lock
        // providers exist, because the executor factory takes all five. It fills the placeholder
        // created first.
        DelegateFactory.setDelegate(this.primaryProvider, DoubleCheck.provider(new ExecutorFactory(this.busProvider, this.exceptionHandlerProvider, this.coreStateProvider, this.rejectedHandlerProvider, (Provider) this.lockProvider)));
        this.alarmManagerProvider = DoubleCheck.provider((Provider) new AlarmSchedulerFactory(this.contextProvider, new NetworkConfigFactory(module)));
        this.locationProvider = DoubleCheck.provider(new ContextLockFactory(this.contextProvider));
        // The generator comes from a shared holder instance. DoubleCheck still makes it one
        // generator per component.
        this.sessionIdGeneratorProvider = DoubleCheck.provider((Provider) SecureIdGeneratorFactory.Holder.INSTANCE);
        this.simCardReaderProvider = DoubleCheck.provider(new SimCardReaderFactory(this.contextProvider));
    }
}
