/*
 * Runs one MessageHandler on a HandlerThread that is created on demand. getHandler and quit are
 * synchronized on the worker, so a thread is never started twice and never quit halfway through a
 * start. The volatile field lets other threads see the current handler without taking the lock.
 */
package lanrabex.worker;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHandlerWrapper;

/**
 * A thread of its own for one MessageHandler. The thread starts on the first getHandler() and
 * again after quit().
 */
public class ThreadWorker {

    public final String name;
    public final MessageHandler callback;
    public final Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * Null until the thread is started and after it has quit.
     */
    @Nullable
    public volatile WorkerHandler handler;

    public ThreadWorker(@NonNull String name, @NonNull MessageHandler callback,
                        @NonNull Thread.UncaughtExceptionHandler exceptionHandler) {
        this.name = name;
        this.callback = callback;
        this.exceptionHandler = exceptionHandler;
    }

    @NonNull
    public synchronized WorkerHandler getHandler() {
        // A null handler means no thread is running, either on the first call or after quit;
        // either way a new thread with a fresh looper is started.
        if (handler == null) {
            HandlerThread thread = new HandlerThread(name);
            thread.setUncaughtExceptionHandler(exceptionHandler);
            // The thread must be started before getLooper, which waits until the new thread has
            // prepared its looper.
            thread.start();
            handler = new WorkerHandler(thread.getLooper(), callback);
        }
        return handler;
    }

    /**
     * Ends the thread; messages still queued are dropped.
     */
    public synchronized void quit() {
        if (handler != null) {
            handler.getLooper().quit();
            // Clearing the field makes the next getHandler start a new thread; a WorkerHandler
            // that a caller kept from before stays bound to the looper that has quit.
            handler = null;
        }
    }

    public static class WorkerHandler extends MessageHandlerWrapper {

        public WorkerHandler(@NonNull Looper looper, @NonNull MessageHandler callback) {
            super(looper, callback);
        }

        /**
         * Hands a copy of the message to the worker thread, so the caller may recycle or reuse its
         * own message.
         */
        public void dispatch(@NonNull Message message) {
            sendMessage(Message.obtain(message));
        }
    }
}
