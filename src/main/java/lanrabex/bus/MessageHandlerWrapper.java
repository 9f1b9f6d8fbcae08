package lanrabex.bus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Enables to asynchronously dispatch an event/action to a {@link MessageHandler} component and ensure
 * it is executed in the target thread.
 */
public class MessageHandlerWrapper extends Handler {

    /**
     * Receives every message this handler processes; its boolean result is not used here.
     */
    public final MessageHandler callback;

    public MessageHandlerWrapper(@NonNull Looper looper, @NonNull MessageHandler callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message message) {
        // Runs the base Handler step first, then the callback, and the callback's return value is
        // discarded.
        super.handleMessage(message);
        callback.handleMessage(message);
    }

    /**
     * <p>Asynchronously executes the given Message on the handler's target Looper, then waits for its completion.</p>
     * <p>The message is recycled once it was handled.</p>
     * <p><b>The method is blocking, handle with care</b></p>
     * @param message that should be posted asynchronously and awaited for
     */
    public void postAndWait(@NonNull final Message message) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Calls the callback directly rather than through handleMessage, then recycles, so
                // the caller must not touch the message after this returns.
                callback.handleMessage(message);
                message.recycle();
            }
        };
        final Runnable signalingRunnable = new SignalingRunnable(runnable);
        // When post fails, nothing runs and the message is neither handled nor recycled.
        if (post(signalingRunnable)) {
            // Never call from the looper thread: the runnable could not run while that thread
            // waits here, so it would never return.
            synchronized (signalingRunnable) {
                while (!((SignalingRunnable)signalingRunnable).done) {
                    // An interrupt does not end the wait; only done being set does.
                    try {
                        signalingRunnable.wait();
                    } catch (InterruptedException ignored) { }
                }
            }
        }
    }

    /**
     * @return true if the current Thread is handled by underlying Looper instance
     */
    public boolean isOnLooperThread() {
        return getLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs the wrapped task and notifies waiting threads once it has finished.
     */
    public static final class SignalingRunnable implements Runnable {

        public final Runnable task;
        public boolean done;

        public SignalingRunnable(@NonNull Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                // Locks this object, the same monitor postAndWait waits on.
                synchronized (this) {
                    done = true;
                    notifyAll();
                }
            }
        }
    }
}
