/*
 * Owns the library's single core thread and one background worker, and routes every message
 * through the MessageDispatcher on the core thread. post queues a message and postAndWait waits
 * for it to be handled. Runnables posted to the same dispatcher run in queue order with the
 * messages, and addApiGroup, onApplicationStartConfigChanged and reset rely on that order.
 * Exceptions reported through ExceptionReporter come back as messages on the core thread. API
 * groups are kept in a copy-on-write list, so other threads can add groups while the core thread
 * iterates it.
 */
package ru.pelraro.notify.core.api;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHandlerWrapper;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageRunnable;
import lanrabex.bus.MessageType;
import lanrabex.core.HandlerProvider;
import lanrabex.core.Initializable;
import lanrabex.device.DeviceLock;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

/**
 * The core thread. Every message it handles goes to the MessageDispatcher, which runs the
 * handlers registered for the message's type on this thread. It is also the ExceptionReporter's
 * listener, turning reported exceptions into API_INTERNAL_* messages.
 */
public class NotifyCore implements HandlerProvider, MessageHandler, ExceptionReporter.ExceptionListener {

    private static final String TAG = "NotifyCore";

    public final MessageDispatcher bus;
    public final Thread.UncaughtExceptionHandler exceptionHandler;
    public final NotifyModule.CoreState state;
    public final RejectedExecutionHandler rejectedHandler;
    public final Lazy<DeviceLock> deviceLock;

    public final MessageHandlerWrapper dispatcher;
    public final ThreadPoolExecutor backgroundWorker;
    /**
     * Copy-on-write, so addApiGroup can add from any thread while a queued runnable iterates the
     * list on the core thread.
     */
    public final List<ApiGroup> groups = new CopyOnWriteArrayList<>();

    /**
     * Starts the core thread and creates the background worker; its single thread ends when idle.
     */
    @Inject
    public NotifyCore(@NonNull MessageDispatcher bus,
                      @NonNull Thread.UncaughtExceptionHandler exceptionHandler,
                      @NonNull NotifyModule.CoreState state,
                      @NonNull RejectedExecutionHandler rejectedHandler,
                      @NonNull Lazy<DeviceLock> deviceLock) {
        this.bus = bus;
        this.exceptionHandler = exceptionHandler;
        this.state = state;
        this.rejectedHandler = rejectedHandler;
        this.deviceLock = deviceLock;

        HandlerThread thread = new HandlerThread("lanrabex_core");
        thread.setUncaughtExceptionHandler(exceptionHandler);
        thread.start();
        // The wrapper calls this object's handleMessage on the core looper, which is why every
        // message ends in bus.post there.
        this.dispatcher = new MessageHandlerWrapper(thread.getLooper(), this);

        // One core thread, at most one thread, and an unbounded queue: tasks run one at a time in
        // submission order, and rejectedHandler only gets a task once the executor has been shut
        // down.
        this.backgroundWorker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                Thread worker = new Thread(runnable, "lanrabex_background");
                worker.setUncaughtExceptionHandler(NotifyCore.this.exceptionHandler);
                return worker;
            }
        }, rejectedHandler);
        // With core timeout enabled, the single thread exits after 30 seconds without work and a
        // new one is created for the next task.
        this.backgroundWorker.allowCoreThreadTimeOut(true);
        // Registered last, after the dispatcher exists, because both listener callbacks post
        // through it.
        ExceptionReporter.setListener(this);
    }

    /**
     * Runs on the core thread for every message sent to the dispatcher. In crash mode an exception
     * from a handler ends the core thread; otherwise it goes to the uncaught exception handler,
     * which tells the app's listener and collects it as an UnhandledException event.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        try {
            bus.post(message);
        } catch (RuntimeException e) {
            // When state.ready is set the exception leaves handleMessage and reaches the core
            // thread's uncaught exception handler.
            if (state.ready) {
                throw e;
            }
            Logger.logError(TAG, "unhandled exception in message handler", e);
            // An exception raised while handling a reported unhandled exception is only logged,
            // not passed to the exception handler again.
            if (message.what != MessageType.API_INTERNAL_UNHANDLED_EXCEPTION.ordinal()) {
                exceptionHandler.uncaughtException(Thread.currentThread(), e);
            }
        }
        // Returning true marks every message as handled, including one whose handler threw.
        return true;
    }

    @Override
    public void onUnhandledException(@NonNull Throwable t) {
        // Records the thread that reported the exception, which is usually not the core thread,
        // together with the throwable; the message is handled later on the core thread.
        post(MessageHelper.createMessage(MessageType.API_INTERNAL_UNHANDLED_EXCEPTION,
                new Pair<Thread, Throwable>(Thread.currentThread(), t)));
    }

    @Override
    public void onSilentException(@Nullable String additionalMessage, @NonNull Throwable t) {
        post(MessageHelper.createMessage(MessageType.API_INTERNAL_SILENT_EXCEPTION,
                new Pair<Thread, Throwable>(Thread.currentThread(), t)));
    }

    @NonNull
    @Override
    public MessageHandlerWrapper getDispatcher() {
        return dispatcher;
    }

    @Override
    public void post(@NonNull Message message) {
        // Queued on the core thread, so post returns before the message is handled.
        dispatcher.post(new MessageRunnable(dispatcher, message));
    }

    @Override
    public void postAndWait(@NonNull Message message) {
        // On the core thread the message is handled at once, as waiting there would never end.
        if (dispatcher.isOnLooperThread()) {
            handleMessage(message);
            // The message is recycled once handled, so the caller must not use it after
            // postAndWait returns.
            message.recycle();
        } else {
            dispatcher.postAndWait(message);
        }
    }

    @NonNull
    @Override
    public ExecutorService getBackgroundWorker() {
        return backgroundWorker;
    }

    /**
     * The group's plugins are initialized on the core thread before the group itself, so their
     * handlers are registered before any message queued after this call.
     */
    @Override
    public void addApiGroup(@NonNull final ApiGroup group) {
        // The group is added to the list before its initialization is queued, so a config change
        // posted afterwards already sees it.
        groups.add(group);
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // plugin.get() creates each lazy plugin on the core thread, the same thread where
                // its handlers later run.
                for (Lazy<Initializable> plugin : group.getPlugins()) {
                    plugin.get().initialize();
                }
                group.initialize();
            }
        });
    }

    /**
     * The network manager follows the network sync and awake modes; the other settings are read
     * from the core state whenever they are used.
     */
    @Override
    public void onApplicationStartConfigChanged() {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Queued on the same dispatcher as the addApiGroup runnables, so groups added
                // earlier are fully initialized before this loop reaches their plugins.
                for (ApiGroup group : groups) {
                    for (Lazy<Initializable> plugin : group.getPlugins()) {
                        Initializable component = plugin.get();
                        // Only plugins that are NetworkManager instances are told about the policy
                        // change; other plugins are skipped.
                        if (component instanceof NetworkManager) {
                            ((NetworkManager) component).onNetworkPolicyChanged();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void reset() {
        post(MessageHelper.createMessage(MessageType.API_RESET));
        // Queued behind the reset, so the locks are released once every handler dropped its state.
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Releases every device lock in one call, whichever handler took it.
                deviceLock.get().releaseAllLocks();
            }
        });
    }
}
