/*
 * Routes messages to handlers by message type and runs those handlers only on the dispatcher's
 * looper thread. A post from another thread re-posts itself to that thread. On that thread, the
 * handlers for the message's what value run synchronously in registration order. register fills
 * the per-type handler sets and throws unless it is called on that same thread, so both methods
 * share the handler array without locks.
 */
package lanrabex.bus;

import android.os.Message;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.Collection;
import java.util.LinkedHashSet;

import javax.inject.Inject;

import lanrabex.core.HandlerProvider;

public final class MessageDispatcherImpl implements MessageDispatcher {

    public final Lazy<HandlerProvider> dispatcher;
    /**
     * Indexed both by MessageType ordinal and by Message.what. A slot stays null until a handler
     * registers for that type, and each set ignores a handler that is added twice.
     */
    public final LinkedHashSet<MessageHandler>[] handlersByType = new LinkedHashSet[MessageHelper.MESSAGE_TYPES.length];

    @Inject
    public MessageDispatcherImpl(@NonNull Lazy<HandlerProvider> dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void post(@NonNull final Message message) {
        if (dispatcher.get().getDispatcher().isOnLooperThread()) {
            int what = message.what;
            // For example, a what of 2 reads slot 2, while a negative what, or one at or past the
            // array length, throws.
            if (what >= 0 && what < handlersByType.length) {
                LinkedHashSet<MessageHandler> handlers = handlersByType[what];
                if (handlers == null) {
                    return;
                }
                for (MessageHandler handler : handlers) {
                    handler.handleMessage(message);
                }
            } else {
                throw new IllegalArgumentException("Illegal message type");
            }
        } else {
            dispatcher.get().getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    post(message);
                }
            });
        }
    }

    @Override
    public void register(@NonNull Collection<MessageType> types, @NonNull MessageHandler handler) {
        if (dispatcher.get().getDispatcher().isOnLooperThread()) {
            for (MessageType type : types) {
                LinkedHashSet<MessageHandler> handlers = handlersByType[type.ordinal()];
                if (handlers == null) {
                    handlers = new LinkedHashSet<MessageHandler>();
                    handlersByType[type.ordinal()] = handlers;
                }
                handlers.add(handler);
            }
        } else {
            throw new IllegalArgumentException("Components must be registered in the dispatcher thread");
        }
    }
}
