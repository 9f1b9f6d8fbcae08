/*
 * Builds and wires the object graph behind the notification API with Dagger's runtime helpers. The
 * constructor stores the module and the dependency interface, then initialize creates one Provider
 * per service in dependency order. DoubleCheck wraps most of them so each yields one shared
 * instance, and DelegateFactory placeholders break cycles and are filled later in the same method.
 * get returns the NotificationApiImpl singleton, and the inject overloads fill fields of logic and
 * command objects with lazy wrappers or with instances resolved at once. All these methods share
 * the provider fields, which stay null until initialize has run.
 */
package lanrabex.component;

import android.content.Context;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import lanrabex.config.ConfigCache;
import lanrabex.config.ConfigCacheFactory;
import lanrabex.activity.BaseNotifyLogic;
import lanrabex.banner.BannerManager;
import lanrabex.banner.BannerManagerFactory;
import lanrabex.banner.InAppManager;
import lanrabex.banner.InAppManagerFactory;
import lanrabex.banner.NotifyManagerFactory;
import lanrabex.banner.NotifyManagerImpl;
import lanrabex.banner.NotifyPushManager;
import lanrabex.banner.NotifyPushManagerFactory;
import lanrabex.bus.MessageDispatcher;
import lanrabex.cache.DiskResourceCache;
import lanrabex.cache.DiskResourceCacheFactory;
import lanrabex.cache.NotifyCache;
import lanrabex.cache.NotifyCacheFactory;
import lanrabex.cache.NotifySettings;
import lanrabex.cache.NotifySettingsFactory;
import lanrabex.device.DataStore;
import lanrabex.device.DeviceLock;
import lanrabex.events.EventsDatabaseFactory;
import lanrabex.events.EventsStoreFactory;
import lanrabex.factory.BannerLogicStateFactory;
import lanrabex.factory.InAppLogicStateFactory;
import lanrabex.factory.PushLogicStateFactory;
import lanrabex.image.NotifyImageLoader;
import lanrabex.image.NotifyImageLoaderFactory;
import lanrabex.network.RequestManagerFactory;
import lanrabex.notification.NotificationDisplayer;
import lanrabex.notification.NotificationDisplayerFactory;
import lanrabex.notification.NotificationResources;
import lanrabex.permissions.InstallReferrerComponent;
import lanrabex.permissions.InstallReferrerComponentFactory;
import lanrabex.permissions.LanrabexChannelConfigFactory;
import lanrabex.push.GcmFactory;
import lanrabex.request.RequestFactoryFactory;
import lanrabex.session.IdGenerator;
import lanrabex.sim.SimCardDataProvider;
import lanrabex.system.ActivityTracker;
import lanrabex.system.ActivityTrackerFactory;
import lanrabex.core.AlarmScheduler;
import lanrabex.core.ApiDependencies;
import lanrabex.core.ContextProvider;
import lanrabex.core.UncaughtExceptionHandlerFactory;
import lanrabex.core.HandlerProvider;
import lanrabex.core.IdProvider;
import lanrabex.core.ModuleHelperProvider;
import lanrabex.core.PlatformManagerProvider;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.UserPropertyManagerImpl;
import ru.pelraro.lanrabex.gcm.NotifyGcmHandler;
import ru.pelraro.lanrabex.requests.NotifyRequestFactory;
import ru.pelraro.lanrabex.storage.eventsdb.EventsDbStorage;
import ru.pelraro.notify.core.api.CoreStateFactory;
import ru.pelraro.notify.core.api.NetworkConfigFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.api.InjectableApi;
import ru.pelraro.notify.core.api.ServiceFactory;
import ru.pelraro.notify.core.requests.RequestExecutor;

public final class NotifyApiComponentImpl implements NotifyApiComponent {

    /**
     * Read again after construction: the inject methods take the context from it, and
     * injectService reads its state.context.
     */
    public final NotifyModule coreModule;
    /**
     * Read again by injectInAppCommand, which calls get() on it directly instead of going through
     * apiDependencyProvider.
     */
    public final ApiDependencies dependencies;

    /**
     * Each provider field is assigned once in initialize. A DoubleCheck-wrapped field returns one
     * cached instance; any other field returns whatever its provider or factory yields on each
     * get().
     */
    public Provider<MessageDispatcher> busProvider;
    public Provider<HandlerProvider> apiDependencyProvider;
    public Provider<NotifyModule.CoreState> coreConfigProvider;
    public Provider<Context> contextProvider;
    public Provider<NotifySettings> settingsProvider;
    public Provider<AppResources> appResourcesProvider;
    public Provider<NotifyCache> notifyCacheProvider;
    public Provider<IdGenerator> sessionIdGeneratorProvider;
    public Provider<AppStateTracker> appStateTrackerProvider;
    public Provider<AlarmScheduler> alarmManagerProvider;
    public Provider<NetworkManager> networkManagerProvider;
    public Provider<DeviceLock> lockProvider;
    public Provider<DataStore> locationProvider;
    public Provider<PlatformManager> platformManagerProvider;
    public Provider<ConfigCache> configCacheProvider;
    public Provider<EventManager> eventManagerProvider;
    public Provider<RequestExecutor> requestExecutorProvider;
    public Provider<NotifyRequestFactory> requestFactoryProvider;
    public Provider<SettingsManager> settingsManagerProvider;
    public Provider<DiskResourceCache> resourceCacheProvider;
    public Provider<EventsDbStorage> eventsDbProvider;
    public Provider<NotifyGcmHandler> gcmProvider;
    /**
     * Set to an InstanceFactory over this component, so its get() returns this same object.
     */
    public Provider<NotifyApiComponent> notifyApiProvider;
    public Provider<NotifyPushManager> pushManagerProvider;
    public Provider<InAppManager> inAppManagerProvider;
    public Provider<BannerManager> bannerManagerProvider;
    public Provider<NotifyManagerImpl> notifyManagerProvider;
    public Provider<NotifyImageLoader> imageLoaderProvider;
    public Provider<ActivityTracker> activityTrackerProvider;
    public Provider<ComponentCallbacksListener> componentCallbacksProvider;
    public Provider<InstallReferrerComponent> installReferrerProvider;
    public Provider<UserPropertyManagerImpl> userPropertyManagerProvider;
    public Provider<NotificationApiImpl> notificationApiProvider;
    public Provider<NotificationResources> notificationResourcesProvider;
    public Provider<NotificationDisplayer> notificationDisplayerProvider;

    /**
     * Both fields are set before initialize runs, but initialize uses its arguments, not these
     * fields. initialize is public, and a second call would replace every provider and drop all
     * cached singletons.
     */
    public NotifyApiComponentImpl(final NotifyModule coreModule, final ApiDependencies dependencies) {
        this.dependencies = dependencies;
        this.coreModule = coreModule;
        initialize(coreModule, dependencies);
    }

    /**
     * Adapts ApiDependencies.get() to a Provider without caching, so each get() calls through to
     * the dependency interface again.
     */
    public static class ApiDependencyProvider implements Provider<HandlerProvider> {

        public final ApiDependencies component;

        public ApiDependencyProvider(final ApiDependencies apiComponent) {
            component = apiComponent;
        }

        @Override
        public final HandlerProvider get() {
            HandlerProvider returnedProvider = component.get();
            // A null here breaks the dependency's non-null contract and fails at once with a
            // NullPointerException instead of surfacing later inside some factory.
            if (returnedProvider == null) {
                throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return returnedProvider;
        }
    }

    /**
     * Same pattern as ApiDependencyProvider, reading getAlarmManager on each call.
     */
    public static class AlarmManagerProvider implements Provider<AlarmScheduler> {

        public final ApiDependencies component;

        public AlarmManagerProvider(final ApiDependencies apiComponent) {
            component = apiComponent;
        }

        @Override
        public final AlarmScheduler get() {
            AlarmScheduler returnedProvider = component.getAlarmManager();
            if (returnedProvider == null) {
                throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return returnedProvider;
        }
    }

    /**
     * Same pattern, reading getBus; almost every factory in initialize takes this provider.
     */
    public static class BusProvider implements Provider<MessageDispatcher> {

        public final ApiDependencies component;

        public BusProvider(final ApiDependencies apiComponent) {
            component = apiComponent;
        }

        @Override
        public final MessageDispatcher get() {
            MessageDispatcher returnedProvider = component.getBus();
            if (returnedProvider == null) {
                throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return returnedProvider;
        }
    }

    /**
     * Same pattern, reading getLocation, which yields a DataStore.
     */
    public static class LocationProvider implements Provider<DataStore> {

        public final ApiDependencies component;

        public LocationProvider(final ApiDependencies apiComponent) {
            component = apiComponent;
        }

        @Override
        public final DataStore get() {
            DataStore returnedProvider = component.getLocation();
            if (returnedProvider == null) {
                throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return returnedProvider;
        }
    }

    /**
     * Same pattern, reading getLock; both configCacheProvider and requestExecutorProvider consume
     * it.
     */
    public static class LockProvider implements Provider<DeviceLock> {

        public final ApiDependencies component;

        public LockProvider(final ApiDependencies apiComponent) {
            component = apiComponent;
        }

        @Override
        public final DeviceLock get() {
            DeviceLock returnedProvider = component.getLock();
            if (returnedProvider == null) {
                throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return returnedProvider;
        }
    }

    /**
     * Same pattern, reading getSessionIdGenerator; only AppStateTrackerFactory takes it.
     */
    public static class SessionIdGeneratorProvider implements Provider<IdGenerator> {

        public final ApiDependencies component;

        public SessionIdGeneratorProvider(final ApiDependencies apiComponent) {
            component = apiComponent;
        }

        @Override
        public final IdGenerator get() {
            IdGenerator returnedProvider = component.getSessionIdGenerator();
            if (returnedProvider == null) {
                throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return returnedProvider;
        }
    }


    /**
     * No field stores this provider: initialize creates one inline, solely as an argument to
     * RequestFactoryFactory.
     */
    public static class SimCardReaderProvider implements Provider<SimCardDataProvider> {

        public final ApiDependencies component;

        public SimCardReaderProvider(final ApiDependencies apiComponent) {
            component = apiComponent;
        }

        @Override
        public final SimCardDataProvider get() {
            SimCardDataProvider returnedProvider = component.getSimCardReader();
            if (returnedProvider == null) {
                throw new NullPointerException("Cannot return null from a non-@Nullable component method");
            }
            return returnedProvider;
        }
    }

    /**
     * Statements run in dependency order, because a provider passed to a factory before its own
     * assignment would be passed as null. Only the DelegateFactory placeholders are passed on
     * before they hold a delegate, and their get() throws IllegalStateException until setDelegate
     * runs. The raw (Provider) casts bypass generic checks, so a type mismatch would only show as
     * a ClassCastException when get() runs.
     */
    @SuppressWarnings("unchecked")
    public final void initialize(final NotifyModule coreModule, final ApiDependencies dependencies) {
        this.busProvider = new BusProvider(dependencies);

        this.apiDependencyProvider = new ApiDependencyProvider(dependencies);
        this.coreConfigProvider = new CoreStateFactory(coreModule);

        this.contextProvider = new ContextProvider(coreModule);
        // DoubleCheck builds NotifySettings on the first get() and returns that same object
        // afterwards, even with concurrent callers.
        this.settingsProvider = DoubleCheck.provider(new NotifySettingsFactory(apiDependencyProvider, contextProvider));
        this.appResourcesProvider = new ModuleHelperProvider(coreModule);

        // Must follow settingsProvider and appResourcesProvider, which it takes as inputs.
        this.notifyCacheProvider = DoubleCheck.provider(new NotifyCacheFactory(contextProvider, (Provider) this.settingsProvider, appResourcesProvider));

        this.sessionIdGeneratorProvider = new SessionIdGeneratorProvider(dependencies);
        // Empty placeholder. AppStateTracker needs eventManagerProvider, whose factory in turn needs
        // this provider, so its delegate can only be set after eventManagerProvider is filled.
        this.appStateTrackerProvider = new DelegateFactory<>();
        this.alarmManagerProvider = new AlarmManagerProvider(dependencies);

        // NetworkConfigFactory and IdProvider are built inline and kept in no field, because
        // ServiceFactory is their only user.
        this.networkManagerProvider = DoubleCheck.provider((Provider) new ServiceFactory(contextProvider, busProvider, new NetworkConfigFactory(coreModule), new IdProvider(coreModule)));

        this.lockProvider = new LockProvider(dependencies);
        this.locationProvider = new LocationProvider(dependencies);
        this.platformManagerProvider = new PlatformManagerProvider(coreModule);

        // Needs lockProvider and platformManagerProvider, so those two are assigned on the lines
        // just above.
        this.configCacheProvider = DoubleCheck.provider(new ConfigCacheFactory(contextProvider, lockProvider, apiDependencyProvider, busProvider, appResourcesProvider, platformManagerProvider, (Provider) this.settingsProvider));

        // These three form a cycle with settingsManagerProvider. ContextServiceFactory takes all three,
        // and the request factories and NotifyCoreFactory take settingsManagerProvider back.
        this.eventManagerProvider = new DelegateFactory<>();
        this.requestExecutorProvider = new DelegateFactory<>();
        this.requestFactoryProvider = new DelegateFactory<>();
        // Receives all three empty placeholders. Resolving settingsManagerProvider before they are
        // filled would throw.
        this.settingsManagerProvider = DoubleCheck.provider(new ContextServiceFactory(busProvider, apiDependencyProvider, (Provider) eventManagerProvider, (Provider) notifyCacheProvider, alarmManagerProvider, requestExecutorProvider, (Provider) requestFactoryProvider, (Provider) this.settingsProvider, contextProvider, this.configCacheProvider));

        // Its only input is notifyCacheProvider, which is already assigned.
        this.resourceCacheProvider = DoubleCheck.provider(new DiskResourceCacheFactory((Provider) notifyCacheProvider));

        // Fills the placeholder with a factory that still takes the empty eventManagerProvider.
        // The SimCardReaderProvider made here is the only instance, and no field keeps it.
        DelegateFactory.setDelegate(requestFactoryProvider, DoubleCheck.provider(new RequestFactoryFactory(appResourcesProvider, (Provider) notifyCacheProvider, locationProvider, configCacheProvider, (Provider) settingsManagerProvider, (Provider) eventManagerProvider, (Provider) resourceCacheProvider, new SimCardReaderProvider(dependencies), networkManagerProvider, coreConfigProvider, platformManagerProvider)));

        // Can be filled now that requestFactoryProvider has its delegate. Each DelegateFactory
        // accepts setDelegate once, and a second call throws IllegalStateException.
        DelegateFactory.setDelegate(requestExecutorProvider, DoubleCheck.provider((Provider) new RequestManagerFactory(apiDependencyProvider, networkManagerProvider, (Provider) this.settingsProvider, busProvider, lockProvider, (Provider) requestFactoryProvider)));

        // The EventsStoreFactory is wrapped in its own DoubleCheck inline, so the one cached store
        // is reachable only through EventsDatabaseFactory.
        this.eventsDbProvider = DoubleCheck.provider(new EventsDatabaseFactory(contextProvider, (Provider) DoubleCheck.provider(new EventsStoreFactory(contextProvider)), new UncaughtExceptionHandlerFactory(coreModule), coreConfigProvider, busProvider, (Provider) settingsManagerProvider));
        // Fills eventManagerProvider with a factory that reads appStateTrackerProvider, which is still
        // empty at this point. This works only because nothing calls get() until initialize has
        // finished.
        DelegateFactory.setDelegate(eventManagerProvider, DoubleCheck.provider(new NotifyCoreFactory(busProvider, apiDependencyProvider, (Provider) appStateTrackerProvider, coreConfigProvider, alarmManagerProvider, requestExecutorProvider, (Provider) this.settingsProvider, (Provider) eventsDbProvider, (Provider) settingsManagerProvider, (Provider) requestFactoryProvider, lockProvider)));

        // Closes the last cycle. From here on every DelegateFactory has a delegate, so any
        // provider in this class can be resolved.
        DelegateFactory.setDelegate(appStateTrackerProvider, DoubleCheck.provider(new AppStateTrackerFactory(apiDependencyProvider, busProvider, sessionIdGeneratorProvider, eventManagerProvider)));

        // Placed after the cycle because GcmFactory takes four of the delegated providers.
        this.gcmProvider = DoubleCheck.provider(new GcmFactory(busProvider, appResourcesProvider, (Provider) eventManagerProvider, (Provider) notifyCacheProvider, (Provider) settingsManagerProvider, requestExecutorProvider, (Provider) requestFactoryProvider));
        // The component itself is handed to the push, in-app and banner manager factories below
        // through this provider.
        this.notifyApiProvider = InstanceFactory.create(this);

        this.pushManagerProvider = DoubleCheck.provider(new NotifyPushManagerFactory(busProvider, (Provider) this.settingsProvider, coreConfigProvider, notifyApiProvider, (Provider) eventManagerProvider));
        this.inAppManagerProvider = DoubleCheck.provider(new InAppManagerFactory(busProvider, requestExecutorProvider, (Provider) requestFactoryProvider, (Provider) settingsManagerProvider, (Provider) eventManagerProvider, (Provider) appStateTrackerProvider, coreConfigProvider, (Provider) this.settingsProvider, notifyApiProvider));
        this.bannerManagerProvider = DoubleCheck.provider(new BannerManagerFactory(busProvider, requestExecutorProvider, (Provider) requestFactoryProvider, (Provider) settingsManagerProvider, (Provider) eventManagerProvider, coreConfigProvider, (Provider) this.settingsProvider, notifyApiProvider));
        // Takes the three manager providers just assigned, so it must come after them.
        this.notifyManagerProvider = DoubleCheck.provider(new NotifyManagerFactory(this.pushManagerProvider, this.inAppManagerProvider, this.bannerManagerProvider));

        // Reuses the single resourceCacheProvider, so images and other disk resources share one
        // DiskResourceCache.
        this.imageLoaderProvider = DoubleCheck.provider(new NotifyImageLoaderFactory(requestExecutorProvider, (Provider) requestFactoryProvider, busProvider, (Provider) resourceCacheProvider, apiDependencyProvider, contextProvider, eventManagerProvider));
        this.activityTrackerProvider = DoubleCheck.provider(new ActivityTrackerFactory(contextProvider));

        this.componentCallbacksProvider = DoubleCheck.provider(new ComponentCallbacksListenerFactory(busProvider, contextProvider, eventManagerProvider));
        // Not wrapped in DoubleCheck, so whether each get() builds a new object depends entirely
        // on InstallReferrerComponentFactory; NotifyApiFactory is its only user in this class.
        this.installReferrerProvider = new InstallReferrerComponentFactory(contextProvider, (Provider) settingsManagerProvider, eventManagerProvider);
        this.userPropertyManagerProvider = DoubleCheck.provider(new UserPropertyManagerFactory(requestExecutorProvider, (Provider) requestFactoryProvider));

        // Takes nearly every provider above and is therefore assigned after all of them. Its first
        // get() also builds every cached dependency that NotifyApiFactory resolves.
        this.notificationApiProvider = DoubleCheck.provider(new NotifyApiFactory(busProvider, apiDependencyProvider, coreConfigProvider, (Provider) notifyCacheProvider, (Provider) appStateTrackerProvider, requestExecutorProvider, (Provider) eventManagerProvider, (Provider) settingsManagerProvider, configCacheProvider, (Provider) eventsDbProvider, (Provider) gcmProvider, networkManagerProvider, (Provider) notifyManagerProvider, (Provider) imageLoaderProvider, activityTrackerProvider, componentCallbacksProvider, installReferrerProvider, (Provider) userPropertyManagerProvider));

        // DoubleCheck wraps a shared factory instance from InstanceHolder, so the channel
        // configuration it produces is built once per component.
        this.notificationResourcesProvider = DoubleCheck.provider((Provider) LanrabexChannelConfigFactory.InstanceHolder.INSTANCE);
        // Assigned last; of all the methods here, only injectPushCommand uses it.
        this.notificationDisplayerProvider = DoubleCheck.provider((Provider) new NotificationDisplayerFactory(contextProvider, busProvider, apiDependencyProvider, this.notificationResourcesProvider));
    }

    @Override
    public final NotificationApi get() {
        return notificationApiProvider.get();
    }

    @Override
    public final void inject(final BaseNotifyLogic activity) {
        injectBaseLogic(activity);
    }

    /**
     * All three fields are Lazy, so injection builds nothing. Each Lazy resolves on its first
     * get() and keeps that value afterwards.
     */
    private BaseNotifyLogic injectBaseLogic(final BaseNotifyLogic instance) {
        instance.analytics = DoubleCheck.lazy((Provider) eventManagerProvider);
        instance.messageQueue = DoubleCheck.lazy(busProvider);
        instance.dispatcherProvider = DoubleCheck.lazy(apiDependencyProvider);
        return instance;
    }

    @Override
    public final void inject(final InAppLogicStateFactory cmd) {
        injectInAppCommand(cmd);
    }

    /**
     * A mix of lazy and eager fields. The image loader, request executor and request factory are
     * resolved during injection, so those singletons get built now, while the other services wait
     * until first use.
     */
    private InAppLogicStateFactory injectInAppCommand(final InAppLogicStateFactory instance) {
        instance.messageDispatcher = DoubleCheck.lazy(busProvider);
        // Preconditions.checkNotNull throws NullPointerException with the given message if
        // dependencies.get() returns null.
        instance.handlerProvider = Preconditions.checkNotNull(dependencies.get(), "Cannot return null from a non-@Nullable component method");
        instance.eventsStorage = DoubleCheck.lazy((Provider) eventManagerProvider);
        instance.sessionProvider = DoubleCheck.lazy((Provider) appStateTrackerProvider);
        instance.imageLoader = imageLoaderProvider.get();
        instance.apiSettings = DoubleCheck.lazy((Provider) settingsManagerProvider);
        // Reads the context from coreModule through a static method instead of going through
        // contextProvider.
        instance.context = ContextProvider.provideContext(coreModule);
        instance.requestManager = requestExecutorProvider.get();
        instance.requestFactory = requestFactoryProvider.get();
        instance.networkManager = DoubleCheck.lazy(networkManagerProvider);
        return instance;
    }

    @Override
    public final void inject(final PushLogicStateFactory cmd) {
        injectPushCommand(cmd);
    }

    /**
     * Sets the same fields as the in-app path except handlerProvider, and adds lazy
     * notificationDisplayer and alarmScheduler fields.
     */
    private PushLogicStateFactory injectPushCommand(final PushLogicStateFactory instance) {
        instance.messageDispatcher = DoubleCheck.lazy(busProvider);
        instance.apiSettings = DoubleCheck.lazy((Provider) settingsManagerProvider);
        instance.eventsStorage = DoubleCheck.lazy((Provider) eventManagerProvider);
        instance.notificationDisplayer = DoubleCheck.lazy(notificationDisplayerProvider);
        // Eager like the in-app path, so injecting a push command also builds the image loader
        // along with its request and cache dependencies.
        instance.imageLoader = imageLoaderProvider.get();
        instance.alarmScheduler = DoubleCheck.lazy(alarmManagerProvider);
        // Unlike the in-app and banner paths, sessionProvider is resolved eagerly here, so injecting a
        // push command builds the AppStateTracker at once.
        instance.sessionProvider = appStateTrackerProvider.get();
        instance.context = ContextProvider.provideContext(coreModule);
        instance.requestManager = requestExecutorProvider.get();
        instance.requestFactory = requestFactoryProvider.get();
        instance.networkManager = DoubleCheck.lazy(networkManagerProvider);
        return instance;
    }

    @Override
    public final void inject(final BannerLogicStateFactory cmd) {
        injectBannerCommand(cmd);
    }

    /**
     * Sets the same fields as injectInAppCommand, minus handlerProvider.
     */
    private BannerLogicStateFactory injectBannerCommand(final BannerLogicStateFactory instance) {
        instance.messageDispatcher = DoubleCheck.lazy(busProvider);
        instance.eventsStorage = DoubleCheck.lazy((Provider) eventManagerProvider);
        instance.sessionProvider = DoubleCheck.lazy((Provider) appStateTrackerProvider);
        // Like the other command paths, the image loader, request executor and request factory are
        // built here, during injection.
        instance.imageLoader = imageLoaderProvider.get();
        instance.apiSettings = DoubleCheck.lazy((Provider) settingsManagerProvider);
        instance.context = ContextProvider.provideContext(coreModule);
        instance.requestManager = requestExecutorProvider.get();
        instance.requestFactory = requestFactoryProvider.get();
        instance.networkManager = DoubleCheck.lazy(networkManagerProvider);
        return instance;
    }

    @Override
    public final void inject(final InjectableApi service) {
        injectService(service);
    }

    /**
     * Uses no provider at all. Each call constructs a new AppResources from coreModule instead of
     * reusing appResourcesProvider.
     */
    private InjectableApi injectService(final InjectableApi instance) {
        NotifyModule module = coreModule;
        // A constructor call cannot yield null, so this check never fails. Any exception on this
        // line comes from reading module.state or from the AppResources constructor.
        AppResources resources = Preconditions.checkNotNull(new AppResources(module.state.context),
                "Cannot return null from a non-@Nullable @Provides method");
        // Overwrites any earlier resources value, so injecting the same service twice gives it a
        // new AppResources object.
        instance.resources = resources;
        return instance;
    }
}
