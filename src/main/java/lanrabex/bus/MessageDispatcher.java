package lanrabex.bus;

import android.os.Message;

import androidx.annotation.NonNull;

import java.util.Collection;

/**
 * <p>Dispatches messages to the handlers registered for their types.</p>
 */
public interface MessageDispatcher {

    /**
     * <p>Dispatcher calls {@link MessageHandler#handleMessage(Message)} for all registered
     * handlers of the passed message type.</p>
     * <p>For convenience, this method may be called from any thread. In most cases it will
     * call {@link MessageHandler#handleMessage(Message)} in other thread.</p>
     * <p>If method is called from dispatcher thread - it will run handlers synchronously, so
     * {@link MessageHandler#handleMessage(Message)} will be called before method has finished.</p>
     *
     * @param message to dispatch
     */
    void post(@NonNull Message message);

    /**
     * <p>Registers component as a message handler to intercept dispatching message.</p>
     * <p>Please note that components must only be registered in the dispatcher's thread.</p>
     *
     * @param types to intercept
     * @param handler component to register
     */
    void register(@NonNull Collection<MessageType> types, @NonNull MessageHandler handler);
}
