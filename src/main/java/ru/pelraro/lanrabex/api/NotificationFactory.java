package ru.pelraro.lanrabex.api;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.internal.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.core.ApiDependencies;
import lanrabex.common.BootstrapTask;
import lanrabex.core.ExceptionListener;
import lanrabex.component.ActivityLifecycleTracker;
import lanrabex.component.AppResources;
import lanrabex.component.NotifyApiComponentImpl;
import lanrabex.component.NotifyMessageHandler;
import lanrabex.device.DeviceIds;
import lanrabex.device.StorageConfig;
import lanrabex.push.NotifyPushFilter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.service.IdException;
import ru.pelraro.notify.core.api.BackgroundAwakeMode;
import ru.pelraro.notify.core.api.InjectableApi;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.api.NetworkSyncInterceptor;
import ru.pelraro.notify.core.api.NetworkSyncMode;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.gcm.GcmProcessWorker;
import ru.pelraro.notify.core.utils.LogReceiver;

/**
 * Класс, предоставляющий фабричные методы для интерфейса {@link NotificationApi}
 * и утилитарные функции.
 */
public class NotificationFactory {

    /**
     * Flips from false to true once, in initialize. Nothing in this class sets it back, so reset
     * leaves it true.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Written under the lock in getComponent and read without it. volatile lets the unlocked read
     * there see a fully built component.
     */
    public static volatile NotifyApiComponent component;

    /**
     * Возвращает {@link NotificationApi} из компонента Notify
     * @param context - контекст приложения
     * @return {@link NotificationApi}
     */
    public static NotificationApi get(@NonNull final Context context) {
        // If initialize was never called, this queues initialization and logs an error, then still
        // builds and returns the component.
        ensureInitialized(context);
        // The first call runs the routines initialize() queued.
        InternalFactory.getManager(context);
        return getComponent(context).get();
    }

    /**
     * Ставит в очередь инициализацию компонентов Notify
     * @param context - контекст приложения
     */
    public static void initialize(@NonNull final Context context) {
        // compareAndSet lets only the first caller queue the routines. Repeated or concurrent
        // calls return here, so the routines are never added twice.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        Logger.logVerbose("NotificationFactory", "Initialize Notify");
        // Nothing runs here; the routines are only added to pendingTasks, in this order:
        // component, message handler, activity callbacks.
        InternalFactory.pendingTasks.add(() -> getComponent(context).get());
        InternalFactory.pendingTasks.add(() -> PlatformInternalFactory.register(new NotifyMessageHandler()));
        InternalFactory.pendingTasks.add(() -> registerActivityCallbacks(context));
    }

    /**
     * Запускает {@link BootstrapTask} в отдельном потоке
     * @param context контекст приложения
     */
    public static void bootstrap(@NonNull final Context context) {
        // обращение к полю загружает класс InternalFactory
        NotifyModule config = InternalFactory.configHolder;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new BootstrapTask(context));
        // The task still runs; the thread ends after it.
        executor.shutdown();
    }

    /**
     * Включает отладочные логи
     */
    public static void enableDebugMode() {
        NotifyModule config = InternalFactory.getConfig();
        Logger.logVerbose("NotifyCore", "Debug logs are enabled");
        NotifyModule.CoreState.setEnabled(config.state, true);
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        // This must be called from a Looper thread such as the main thread.
        config.state.handler = new Handler();
        InternalFactory.notifyConfigChanged();
    }

    /**
     * Включает режим крашей
     */
    public static void enableCrashMode() {
        NotifyModule config = InternalFactory.getConfig();
        Logger.logVerbose("NotifyCore", "Crashes are enabled");
        NotifyModule.CoreState.setReady(config.state, true);
        InternalFactory.notifyConfigChanged();
    }

    /**
     * Записывает в настройки пару ключ-значение.
     * Ключ "instance_id" игнорируется, значение null или пустая строка удаляет ключ.
     * @param key ключ
     * @param value значение, которое будет записано в настройки
     */
    public static void setDebugParam(@NonNull String key, @Nullable Object value) {
        NotifyModule config = InternalFactory.getConfig();
        StorageConfig storage;
        // instance_id is never written here. With no storage the whole call does nothing and
        // nothing is committed.
        if (!"instance_id".equals(key) && (storage = config.state.getNotifier()) != null) {
            if (value != null) {
                // Integer is stored as int, Long as long, and any other non-String via toString().
                // A non-empty String is stored as a long if it parses, so "42" becomes 42L while
                // "4.2" or "abc" stay strings. Null and "" remove the key.
                if (value instanceof Integer) {
                    storage.putValue(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    storage.putValue(key, ((Long) value).longValue());
                } else if (!(value instanceof String)) {
                    storage.putValue(key, value.toString());
                } else if (!TextUtils.isEmpty((String) value)) {
                    try {
                        storage.putValue(key, Long.parseLong((String) value));
                    } catch (NumberFormatException e) {
                        storage.putValue(key, (String) value);
                    }
                } else {
                    storage.removeValue(key);
                }
            } else {
                storage.removeValue(key);
            }
            storage.commit();
        }
    }

    /**
     * Returns null whenever storage is missing, even for instance_id. With a context, instance_id
     * is computed from app resources on each call; without one it falls back to a storage lookup.
     */
    public static Object getDebugParam(@NonNull String key) {
        NotifyModule config = InternalFactory.getConfig();
        StorageConfig storage = config.state.getNotifier();
        if (storage == null) {
            return null;
        }
        Context context = config.state.context;
        if ("instance_id".equals(key) && context != null) {
            AppResources resources = new AppResources(context);
            resources.ensureLoaded();
            return DeviceIds.getInstanceId(context, resources.applicationId);
        }
        return storage.getValue(key);
    }

    /**
     * Устанавливает приемник лога
     */
    public static void setLogReceiver(@NonNull LogReceiver receiver) {
        // Called only for its side effect; the returned configuration is unused.
        InternalFactory.getConfig();
        Logger.receiver = receiver;
    }

    /**
     * Устанавливает слушателя ошибок
     * @param exceptionListener {@link lanrabex.core.ExceptionListener}
     */
    public static void setUncaughtExceptionListener(@NonNull ExceptionListener exceptionListener) {
        InternalFactory.getConfig().errorListener = exceptionListener;
    }

    public static void setPlatformManagers(@NonNull final PlatformManager... managers) {
        InternalFactory.getConfig().platformManagers = Arrays.asList(managers);
    }

    public static void setNetworkSyncMode(final NetworkSyncMode networkSyncMode) {
        InternalFactory.getConfig().networkConfig.networkSyncMode = networkSyncMode;
        InternalFactory.notifyConfigChanged();
    }

    public static void setBackgroundAwakeMode(final BackgroundAwakeMode backgroundAwakeMode) {
        InternalFactory.getConfig().networkConfig.backgroundAwakeMode = backgroundAwakeMode;
        InternalFactory.notifyConfigChanged();
    }

    public static void setNetworkSyncInterceptor(@NonNull final NetworkSyncInterceptor interceptor) {
        // Unlike the two mode setters above, this does not call notifyConfigChanged.
        InternalFactory.getConfig().networkConfig.interceptor = interceptor;
    }

    public static NotifyApiComponent getComponent(@NonNull final Context context) {
        if (component == null) {
            synchronized (InternalFactory.class) {
                if (component == null) {
                    ApiDependencies dependencies = InternalFactory.getComponent(context);
                    NotifyModule config = InternalFactory.getConfig();
                    // Dagger's checkNotNull throws NullPointerException on null, so a missing
                    // dependency or configuration fails here.
                    ApiDependencies checkedDependencies = Preconditions.checkNotNull(dependencies);
                    NotifyModule module = Preconditions.checkNotNull(config);
                    if (module == null) {
                        module = new NotifyModule();
                    }
                    Preconditions.checkBuilderRequirement(checkedDependencies, ApiDependencies.class);
                    // Built once and returned on every later call, so configuration changes made
                    // afterwards do not rebuild it.
                    component = new NotifyApiComponentImpl(module, checkedDependencies);
                }
            }
        }
        return component;
    }

    /**
     * Тестирует сообщение на предмет принадлежности к PUSH-сообщению от Notify.
     *
     * @param context контекст приложения.
     * @param from    отправитель сообщения.
     * @param message полезная нагрузка сообщения.
     * @return true, если сообщение принадлежит Notify, иначе false.
     */
    public static boolean isLanrabexGcmMessage(@NonNull final Context context,
                                                @NonNull final String from,
                                                @NonNull final Map<String, String> message) {
        // обращение к полю загружает класс InternalFactory
        NotifyModule config = InternalFactory.configHolder;
        return NotifyPushFilter.isLanrabexMessage(context, from, message);
    }

    /**
     * Тестирует сообщение на предмет принадлежности к PUSH-сообщению от Notify.
     *
     * @param context контекст приложения.
     * @param from    отправитель сообщения.
     * @param message полезная нагрузка сообщения.
     * @return true, если сообщение принадлежит Notify, иначе false.
     */
    public static boolean isLanrabexGcmMessage(@NonNull final Context context,
                                                @NonNull final String from,
                                                @NonNull Bundle message) {
        return NotifyPushFilter.isLanrabexMessage(context, from, InternalFactory.bundleToMap(message));
    }

    /**
     * Обработчик уведомления о поступлении PUSH-сообщения Notify.
     *
     * @param context контекст приложения.
     * @param from    отправитель сообщения.
     * @param message полезная нагрузка сообщения.
     */
    public static void deliverGcmMessageIntent(@NonNull final Context context,
                                               @NonNull final String from,
                                               @NonNull final Map<String, String> message) {
        // The result is ignored, so processing continues even when this call has just triggered
        // initialization. A failure to record the event is logged and swallowed, so the message
        // still reaches onMessageReceived.
        ensureInitialized(context);
        try {
            get(context).collectEvent("PushReceivedUnknown", from);
        } catch (Exception e) {
            Logger.logErrorFormat("NotificationFactory", e, "Error while send event about deliver message intent");
        }
        InternalFactory.onMessageReceived(context, from, message);
    }

    /**
     * Обработчик уведомления о поступлении PUSH-сообщения Notify.
     *
     * @param context контекст приложения.
     * @param from    отправитель сообщения.
     * @param message полезная нагрузка сообщения.
     */
    public static void deliverGcmMessageIntent(@NonNull final Context context,
                                               @NonNull final String from,
                                               @NonNull final Bundle message) {
        ensureInitialized(context);
        try {
            get(context).collectEvent("PushReceivedUnknown", from);
        } catch (Exception e) {
            Logger.logErrorFormat("NotificationFactory", e, "Error while send event about deliver message intent");
        }
        InternalFactory.onMessageReceived(context, from, InternalFactory.bundleToMap(message));
    }

    /**
     * Перерегистрация PUSH-токена на сервисах платформы.
     *
     * @param context контекст приложения.
     */
    public static void refreshGcmToken(@NonNull final Context context) {
        ensureInitialized(context);
        // For an unverified installation this does nothing. Otherwise the refresh is enqueued as
        // background work rather than run here.
        if (InternalFactory.isInstallationVerified(context)) {
            GcmProcessWorker.enqueue(context,
                    Collections.singletonMap("action_name", "refresh_token"));
        }
    }

    /**
     * Удаляет токен у выбранной платформы.
     *
     * @param context контекст приложения.
     */
    public static void deletePushToken(
            @NonNull final Context context) {
        ensureInitialized(context);
        try {
            // Only IdException is caught and printed. Any other exception from resolving the
            // manager or deleting the token reaches the caller.
            InternalFactory.getConfig().resolvePlatformManager().deleteToken(context);
        } catch (IdException e) {
            e.printStackTrace();
        }
    }

    /**
     * Возвращает имя текущей платформы.
     *
     * @return имя текущей платформы.
     */
    @NonNull
    public static String getPlatformName() {
        // Any exception yields "unknown", so this never throws and never returns null.
        try {
            return InternalFactory.getConfig().resolvePlatformManager().getName();
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * A false result means this call has just queued initialization. Later calls return true.
     */
    public static boolean ensureInitialized(@NonNull final Context context) {
        if (!initialized.get()) {
            initialize(context);
            Logger.logErrorMessage("NotificationFactory",
                    "Lanrabex must be initialized with initialize() method before this call");
            return false;
        }
        return true;
    }

    /**
     * сбрасывает компонент Notify
     * @param context контекст приложения
     */
    public static void reset(@NonNull final Context context) {
        // On the first call before initialize, this queues initialization and skips the reset.
        if (ensureInitialized(context)) {
            InternalFactory.getComponent(context).get().reset();
        }
    }

    public static void injectApi(@NonNull final InjectableApi api) {
        // component is read directly, so getComponent must have run first; otherwise this throws
        // NullPointerException.
        component.inject(api);
    }

    public static String getApiHost() {
        return "https://apinotify.example/";
    }

    public static String getPrintableVersion() {
        return String.format(Locale.US,
                "Host: %s\n VersionName: %s\n VersionCode: %d\n Debug: %s",
                "https://apinotify.example/",
                "0.2.10",
                2010,
                Boolean.FALSE);
    }

    public static void registerActivityCallbacks(Context context) {
        final ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker(context);
        // The cast throws ClassCastException if the application context is not an Application.
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
    }
}
