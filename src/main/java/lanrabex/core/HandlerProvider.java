package lanrabex.core;

import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;

import lanrabex.bus.MessageHandlerWrapper;
import ru.pelraro.notify.core.api.ApiGroup;

/**
 * The core thread: every message posted here is handed on the core thread to the handlers that
 * registered for its type.
 */
public interface HandlerProvider {

    /**
     * The Handler of the core thread; messages sent to it are dispatched to the registered
     * handlers.
     */
    @NonNull
    MessageHandlerWrapper getDispatcher();

    /**
     * Queues the message for the core thread and returns at once.
     */
    void post(@NonNull Message message);

    /**
     * Dispatches the message on the core thread and returns once it was handled. Called on the
     * core thread itself, it dispatches at once.
     */
    void postAndWait(@NonNull Message message);

    /**
     * Runs work that must not block the core thread.
     */
    @NonNull
    ExecutorService getBackgroundWorker();

    /**
     * Initializes the group's plugins and the group itself on the core thread.
     */
    void addApiGroup(@NonNull ApiGroup group);

    /**
     * Lets the components follow a change of the configuration made through NotificationFactory.
     */
    void onApplicationStartConfigChanged();

    /**
     * Asks every component to drop its state (API_RESET).
     */
    void reset();
}
