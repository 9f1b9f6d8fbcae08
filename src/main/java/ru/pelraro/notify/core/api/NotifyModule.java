/*
 * Dagger module that owns the notify core's shared objects: one CoreState, one NetworkConfig, the
 * uncaught-exception and rejected-task handlers, and the chosen PlatformManager. CoreStateFactory
 * and NetworkConfigFactory return the state and config fields directly, so every injected consumer
 * works on the same instances. resolvePlatformManager finds candidate managers by class name once
 * per process, then picks one for each module instance and caches it.
 */
package ru.pelraro.notify.core.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Module;
import dagger.Provides;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;
import lanrabex.device.StorageConfig;
import lanrabex.core.ExceptionListener;
import lanrabex.core.HandlerNotifier;

import ru.pelraro.lanrabex.api.PlatformManager;

@Module
public final class NotifyModule {
    /**
     * Created with enabled set to false; context, handler and notifier start null.
     */
    public final CoreState state;
    public final NetworkConfig networkConfig;
    /**
     * Volatile and read by both handlers at report time; while it is null, reports go only to the
     * log and to ExceptionReporter.listener.
     */
    public volatile ExceptionListener errorListener;
    public final Thread.UncaughtExceptionHandler uncaughtHandler;
    public final RejectedTaskHandler rejectedHandler;

    /**
     * Per-module cache of the chosen manager; once it is set, resolvePlatformManager returns it
     * without running any selection.
     */
    public volatile PlatformManager platformManager;
    /**
     * Candidates for this module; when null or empty, they are filled from the process-wide list
     * in PlatformManagerResolver.
     */
    public volatile List<PlatformManager> platformManagers;

    public NotifyModule() {
        this.state = new CoreState(false);
        this.networkConfig = new NetworkConfig(NetworkSyncMode.DEFAULT, BackgroundAwakeMode.DEFAULT, null);
        this.errorListener = null;
        this.uncaughtHandler = new UnhandledExceptionHandler();
        this.rejectedHandler = new RejectedTaskHandler();
    }

    @Provides
    @NonNull
    public PlatformManager resolvePlatformManager() {
        if (platformManager == null) {
            if (platformManagers == null || platformManagers.isEmpty()) {
                // Double-checked locking on PlatformManagerResolver.class builds the static
                // candidate list once per process; the second null check inside the lock stops a
                // waiting thread from building it again.
                if (PlatformManagerResolver.platformManagers == null) {
                    synchronized (PlatformManagerResolver.class) {
                        if (PlatformManagerResolver.platformManagers == null) {
                            List<PlatformManager> found = new ArrayList<>();
                            // A null result from resolve skips that candidate; the "huawei" class
                            // is tried before the "firebase" one.
                            PlatformManager huawei = PlatformManagerResolver.resolve("ru.pelraro.lanrabex.api.HuaweiPlatformManager");
                            if (huawei != null) {
                                found.add(huawei);
                            }
                            PlatformManager firebase = PlatformManagerResolver.resolve("ru.pelraro.lanrabex.api.FirebasePlatformManager");
                            if (firebase != null) {
                                found.add(firebase);
                            }
                            // Adding a stub when neither class resolves keeps the list built here
                            // from ever being empty.
                            if (found.isEmpty()) {
                                found.add(new PlatformManagerResolver.StubPlatformManager());
                            }
                            PlatformManagerResolver.platformManagers = found;
                        }
                    }
                }
                platformManagers = PlatformManagerResolver.platformManagers;
            }
            // The context for the availability checks comes from the shared CoreState and is
            // passed on without a null check.
            Context context = state.context;
            List<PlatformManager> managers = platformManagers;
            PlatformManager manager;
            // Guards against an empty candidate list, which the list built above never is; a stub
            // returned here is cached like any other manager.
            if (managers.isEmpty()) {
                Logger.logErrorMessage("PlatformManagerResolver", "Managers is empty. Return stub");
                manager = new PlatformManagerResolver.StubPlatformManager();
            } else if (managers.size() == 1) {
                Logger.logDebug("PlatformManagerResolver",
                        "There is only one manager with type = " + managers.get(0).getName());
                manager = managers.get(0);
            } else {
                PlatformManager huaweiManager = null;
                PlatformManager firebaseManager = null;
                Logger.logDebug("PlatformManagerResolver", "Managers count " + managers.size());
                List<PlatformManager> available = new ArrayList<>();
                // Every candidate is checked for availability, including those matched by name; if
                // two share a name, the later one takes the name slot.
                for (PlatformManager candidate : managers) {
                    if ("huawei".equals(candidate.getName())) {
                        huaweiManager = candidate;
                    } else if ("firebase".equals(candidate.getName())) {
                        firebaseManager = candidate;
                    }
                    Logger.logDebug("PlatformManagerResolver", "Check manager " + candidate.getName());
                    if (candidate.isPlatformAvailable(context)) {
                        Logger.logDebug("PlatformManagerResolver",
                                "Manager is available with type = " + candidate.getName());
                        available.add(candidate);
                    }
                }
                // With several candidates, exactly one available manager wins. With none or
                // several available, a "huawei" manager wins on a device whose Build.MANUFACTURER
                // is huawei in any case, then the "firebase" one, then a stub. Example: both
                // available on another maker's device gives two available, so "firebase" is
                // chosen.
                if (available.size() == 1) {
                    manager = available.get(0);
                } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei") && huaweiManager != null) {
                    Logger.logDebug("PlatformManagerResolver",
                            "This is huawei device. Return manager " + huaweiManager.getName());
                    manager = huaweiManager;
                } else if (firebaseManager != null) {
                    Logger.logDebug("PlatformManagerResolver", "Return default " + firebaseManager.getName());
                    manager = firebaseManager;
                } else {
                    Logger.logErrorMessage("PlatformManagerResolver", "No default manager. Return stub");
                    manager = new PlatformManagerResolver.StubPlatformManager();
                }
            }
            // Caching here makes later calls on this module return the same manager without
            // running discovery or availability checks again.
            platformManager = manager;
        }
        return platformManager;
    }

    /**
     * Mutable runtime state shared through CoreStateFactory; every field is volatile, so a write
     * on one thread is seen by readers on others.
     */
    public static class CoreState {
        public volatile Context context;
        public volatile boolean enabled;
        public volatile boolean ready;
        public volatile Handler handler;
        public volatile StorageConfig notifier;

        public CoreState(boolean enabled) {
            this.enabled = enabled;
            this.ready = false;
        }

        /**
         * Static setters return the value just written, so a caller can assign and test in one
         * expression.
         */
        public static boolean setEnabled(CoreState state, boolean enabled) {
            state.enabled = enabled;
            return enabled;
        }

        public static boolean setReady(CoreState state, boolean ready) {
            state.ready = ready;
            return ready;
        }

        /**
         * Returns null unless the core is enabled and both context and handler are set. The
         * HandlerNotifier is created once, under a lock on this state with the field checked again
         * inside; afterwards that instance is returned even if the handler or context is replaced.
         */
        @Nullable
        public StorageConfig getNotifier() {
            if (enabled && context != null && handler != null) {
                if (notifier == null) {
                    synchronized (this) {
                        if (notifier == null) {
                            notifier = new HandlerNotifier(handler, context);
                        }
                    }
                }
                return notifier;
            } else {
                return null;
            }
        }
    }

    /**
     * Public volatile settings shared through NetworkConfigFactory; a change at runtime is seen on
     * the next read, such as AlarmSchedulerImpl checking backgroundAwakeMode.
     */
    public static final class NetworkConfig {
        public volatile NetworkSyncMode networkSyncMode;
        public volatile BackgroundAwakeMode backgroundAwakeMode;
        public volatile NetworkSyncInterceptor interceptor;

        public NetworkConfig(NetworkSyncMode networkSyncMode,
                             BackgroundAwakeMode backgroundAwakeMode,
                             @Nullable NetworkSyncInterceptor interceptor) {
            this.networkSyncMode = NetworkSyncMode.DEFAULT;
            this.backgroundAwakeMode = BackgroundAwakeMode.DEFAULT;
            this.networkSyncMode = networkSyncMode;
            this.backgroundAwakeMode = backgroundAwakeMode;
            this.interceptor = interceptor;
        }
    }

    /**
     * A non-static inner class, so it reads the owning module's current errorListener. It logs the
     * thread name and id, then forwards to errorListener and to ExceptionReporter.listener,
     * skipping either one when it is null.
     */
    public final class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Logger.logErrorFormat(
                    "NotifyCore",
                    throwable,
                    "FATAL ERROR due to notify unhandled exception in thread %s (%d)",
                    thread.getName(),
                    thread.getId()
            );
            ExceptionListener listener = errorListener;
            if (listener != null) {
                listener.uncaughtException(thread, throwable);
            }
            ExceptionReporter.ExceptionListener reporter = ExceptionReporter.listener;
            if (reporter != null) {
                reporter.onUnhandledException(throwable);
            }
        }
    }

    public final class RejectedTaskHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // A rejection while the executor is shutting down or already stopped is expected and
            // is only logged at debug level.
            if (executor.isShutdown() || executor.isTerminating() || executor.isTerminated()) {
                Logger.logDebugFormat("NotifyCore", "discard runnable %s on executor %s as it was shut down", r, executor);
            } else {
                // Any other rejection, such as a full queue on a running executor, is reported as
                // an IllegalStateException to both listeners, with a null thread because no thread
                // failed.
                IllegalStateException error = new IllegalStateException(String.format("discard runnable %s on executor %s as it was shut down", r, executor));
                Logger.logError("NotifyCore", "wrong lanrabex instance object state", error);
                ExceptionListener listener = errorListener;
                if (listener != null) {
                    listener.uncaughtException(null, error);
                }
                ExceptionReporter.ExceptionListener reporter = ExceptionReporter.listener;
                if (reporter != null) {
                    reporter.onUnhandledException(error);
                }
            }
        }
    }

}
