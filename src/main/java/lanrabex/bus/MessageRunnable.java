package lanrabex.bus;

import android.os.Message;

/**
 * Enables to asynchronously dispatch an event/action to a {@link MessageHandler} component and ensure
 * it is executed in the target thread.
 */
public class MessageRunnable implements Runnable {

    public final MessageHandlerWrapper handler;
    public final Message message;

    public MessageRunnable(MessageHandlerWrapper handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        // Runs the callback directly and recycles afterwards, so the message cannot be reused
        // after run.
        handler.callback.handleMessage(message);
        message.recycle();
    }
}
