/*
 * Keeps one ServerNotifyLogic per in-app message and routes bus messages to them. Push messages
 * and fetch responses reach handleMessage, which passes each in-app message to handleInAppMessage;
 * that records the item in InAppObjectStorage and builds its logic through createLogic. Deletions
 * go through handleRemoveMessage and removeLogic, which drop both the map entry and the stored
 * item, so the logics map and storage are shared state these methods keep in step. requestUpdate
 * sends the id and in-app timestamp of every live logic to the server. If the instance secret must
 * be sent first, it defers the fetch and resumes when a SERVER_ACTION_RESULT carrying an
 * InstanceApiResponse arrives.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lanrabex.activity.ServerNotifyLogic;
import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.device.StorageConfig;
import lanrabex.inapp.InAppObjectStorage;
import lanrabex.network.RequestLauncher;
import lanrabex.request.RequestFactory;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyInAppResponse;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public class InAppManager implements MessageHandler {

    /**
     * Used as the log and report tag and also passed to MessageHelper.getType when decoding
     * incoming messages.
     */
    private static final String TAG = "NotifyInAppManager";

    /**
     * Dagger Lazy values resolve their dependency on the first get() and return that same instance
     * afterwards, so nothing here is built until a handler path needs it.
     */
    public final Lazy<RequestExecutor> requestExecutor;
    public final Lazy<RequestFactory> requestFactory;
    public final Lazy<NotifyApiSettings> apiSettings;
    public final Lazy<EventsStorage> eventsStorage;
    public final Lazy<AppSessionProvider> sessionProvider;

    public final MessageDispatcher messageBus;
    public final CoreState coreState;

    public final NotifyApiComponent apiComponent;
    /**
     * Live logics keyed by getKey() of their data, as put by createLogic. removeLogic and
     * dispatchToLogic look entries up by message id, so an entry is found only when key and
     * message id agree.
     */
    public final Map<String, ServerNotifyLogic> logics = new HashMap<>();
    /**
     * Reads of items are preceded by ensureLoaded(), and direct edits of items are followed by
     * save() to persist them.
     */
    public final InAppObjectStorage storage;

    // Set when a fetch was postponed until the instance secret has been sent
    public boolean waitingForSecret = false;

    /**
     * Builds its own InAppObjectStorage from storageConfig; every other collaborator is stored as
     * given and nothing is loaded or requested here.
     */
    @Inject
    public InAppManager(@NonNull MessageDispatcher messageBus,
                        @NonNull Lazy<RequestExecutor> requestExecutor,
                        @NonNull Lazy<RequestFactory> requestFactory,
                        @NonNull Lazy<NotifyApiSettings> apiSettings,
                        @NonNull Lazy<EventsStorage> eventsStorage,
                        @NonNull Lazy<AppSessionProvider> appSessionProvider,
                        @NonNull CoreState coreState,
                        @NonNull StorageConfig storageConfig,
                        @NonNull NotifyApiComponent apiComponent) {
        this.messageBus = messageBus;
        this.requestExecutor = requestExecutor;
        this.requestFactory = requestFactory;
        this.apiSettings = apiSettings;
        this.coreState = coreState;
        this.storage = new InAppObjectStorage(storageConfig);
        this.apiComponent = apiComponent;
        this.eventsStorage = eventsStorage;
        this.sessionProvider = appSessionProvider;
    }

    /**
     * Returns true when the message was consumed. The decode mode passed to getType is EXTENDED
     * when the core is enabled and NONE otherwise.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        final MessageHelper.MessageMode messageMode;
        if (coreState.enabled) {
            messageMode = MessageHelper.MessageMode.EXTENDED;
        } else {
            messageMode = MessageHelper.MessageMode.NONE;
        }
        final MessageType messageType = MessageHelper.getType(message, TAG, messageMode);

        switch (messageType) {
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                NotifyGcmMessage gcmMessage = MessageHelper.getArg(message);
                Logger.logVerboseFormat(TAG, "handle message %s", gcmMessage);
                NotifyGcmMessage.MessageType type;
                // getType throws for content it cannot classify; such a message is logged and left
                // unconsumed.
                try {
                    type = gcmMessage.getType();
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    Logger.logDebugFormat(TAG, "This type %s is not supported", gcmMessage);
                    return false;
                }
                // Only INAPP and FETCH_CONTENT pushes are handled; any other push type falls
                // through to break and returns false.
                if (type == NotifyGcmMessage.MessageType.INAPP) {
                    handleInAppMessage(gcmMessage);
                    return true;
                } else if (type == NotifyGcmMessage.MessageType.FETCH_CONTENT) {
                    requestUpdate();
                    return true;
                }
                break;
            case APP_STATE_TRACKER_APP_OPENED:
                // Opening the app triggers a fetch only when the settings report one is due;
                // otherwise the message is not consumed.
                if (apiSettings.get().shouldFetchInApp()) {
                    requestUpdate();
                    return true;
                }
                break;
            case SERVER_ACTION_RESULT:
                ResponseBase response = MessageHelper.getArg(message);
                boolean result = false;
                // Only an OK NotifyInAppResponse with a non-null list counts. An empty list still
                // counts, and still triggers the update posts below.
                if (response instanceof NotifyInAppResponse && response.isOk()) {
                    List<NotifyGcmMessage> messages = ((NotifyInAppResponse) response).inapp_messages;
                    if (messages != null) {
                        for (NotifyGcmMessage inAppMessage : messages) {
                            handleInAppMessage(inAppMessage);
                        }
                        // Every live logic gets a NOTIFY_INAPP_UPDATED with its key, including
                        // logics this response did not touch. Each post is later broadcast to all
                        // logics, so with 3 logics there are 3 posts, each reaching all 3 logics.
                        for (ServerNotifyLogic logic : logics.values()) {
                            messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_INAPP_UPDATED, logic.data.getKey()));
                        }
                        result = true;
                    }
                }
                // Fallback for any other result: an InstanceApiResponse resumes a fetch deferred
                // by requestUpdate, and it is consumed even when no fetch was waiting. Any other
                // response returns false.
                if(!result) {
                    if (response instanceof InstanceApiResponse) {
                        if (waitingForSecret) {
                            waitingForSecret = false;
                            requestUpdate();
                        }
                        result = true;
                    }
                    if (!result) {
                        return false;
                    }
                }
                return true;
            case NOTIFY_INAPP_FETCH_DATA:
                requestUpdate();
                return true;
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                String id = MessageHelper.getArg(message);
                storage.ensureLoaded();
                NotifyInAppLogicData oldItem = storage.items.get(id);
                ServerNotifyLogic newItem = logics.get(id);
                // Only replaces an entry that already exists in storage and also has a live logic.
                // The stored value becomes the logic's current data, cast to NotifyInAppLogicData;
                // if either side is missing, nothing is saved.
                if (oldItem != null && newItem != null) {
                    storage.ensureLoaded();
                    storage.items.put(id, (NotifyInAppLogicData) newItem.data);
                    storage.save();
                    return true;
                }
                return false;
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_DELAYED_MESSAGE:
                // For these types the in-app id is the message's first argument.
                return dispatchToLogic(message, MessageHelper.getArg(message, 0));
            case NOTIFY_MANAGER_URL_CLICK_ACTION:
                Bundle bundle = MessageHelper.getArg(message, 0);
                // Bundle.getString returns null for a missing key, and dispatchToLogic rejects a
                // null id with false.
                return dispatchToLogic(message, bundle.getString("notification_id"));
            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_DISMISS_ACTION:
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_OPEN_ACTION:
                Bundle landingBundle = MessageHelper.getArg(message);
                final String notificationId = landingBundle.getString("notification_id");
                return dispatchToLogic(message, notificationId);
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                String inAppId = MessageHelper.getArg(message);
                return dispatchToLogic(message, inAppId);
            case NOTIFY_INAPP_REMOVE:
            case NOTIFY_INAPP_UPDATED:
            case NOTIFY_DOWNLOAD_BATCH:
            case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE:
                // Broadcast to every logic instead of routing by id.
                return dispatchToAllLogics(message);
            case NOTIFY_API_CHANGE_USER_ID:
            case NOTIFY_INCORRECT_SIGNATURE:
                // Drop every in-app message; iterate over a copy because removal changes the map
                final List<ServerNotifyLogic> snapshot = new ArrayList<>(logics.values());
                // Each removal also posts NOTIFY_INAPP_REMOVE and records a Removed event, as
                // handleRemoveMessage does for a single message.
                for (ServerNotifyLogic logic : snapshot) {
                    handleRemoveMessage(logic.data.message);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Returns false when there are no logics; otherwise true only if every logic returned true.
     * The copy lets a logic change the map while handling without a
     * ConcurrentModificationException. Because &= does not short-circuit, every logic sees the
     * message even after one returns false. A logic that throws IllegalContentException is
     * reported and does not lower the result: true, false, true gives false, while true, throw,
     * true gives true.
     */
    public final boolean dispatchToAllLogics(@NonNull Message message) {
        if (logics.isEmpty()) {
            return false;
        }

        boolean result = true;
        final List<ServerNotifyLogic> snapshot = new LinkedList<>(logics.values());
        for (ServerNotifyLogic logic : snapshot) {
            try {
                result &= logic.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                ExceptionReporter.reportSilentFormat(TAG, e, "Error while processing %s on message logic %s", message, logic.data.getKey());
            }
        }
        return result;
    }

    /**
     * Returns false for a null or empty id, for an id with no live logic, or when the logic throws
     * IllegalContentException (which is reported). Otherwise it returns whatever the logic
     * returns.
     */
    public final boolean dispatchToLogic(@NonNull Message message, String inAppId) {
        if (TextUtils.isEmpty(inAppId)) {
            return false;
        }
        ServerNotifyLogic logic = logics.get(inAppId);
        if (logic == null) {
            Logger.logVerboseFormat(TAG, "Notification with id %s not found", inAppId);
            return false;
        }
        try {
            return logic.handleMessage(message);
        } catch (NotifyGcmMessage.IllegalContentException e) {
            ExceptionReporter.reportSilentFormat(TAG, e, "Error while processing %s on message logic %s", message, logic.data.getKey());
        }
        return false;
    }

    /**
     * The logic goes into the map before initialize(), so that if initialize() fails, removeLogic() still
     * finds it. That drops it from both the map and storage; otherwise the stored item would
     * outlive a logic that never started.
     */
    public final void createLogic(NotifyInAppLogicData message) {
        try {
            ServerNotifyLogic logic = new ServerNotifyLogic(message, apiComponent);
            logics.put(message.getKey(), logic);
            logic.initialize();
        } catch (Exception e) {
            ExceptionReporter.reportSilentFormat(TAG, e, "Failed to init notify inapp logic %s (%s)", message.getKey(), message.message.getMetadataString());
            // The failure is also counted once as an Invalid event under NotifyMessageErrorType,
            // with the message metadata.
            eventsStorage.get().collectEvent(
                    "NotifyMessageErrorType",
                    "Invalid",
                    null,
                    message.message.getMetadataString(),
                    1
            );
            removeLogic(message.getKey());
        }
    }

    /**
     * Deleted messages become removals. Any other message is stamped, stored and turned into a
     * logic. A timestamp of 0 is replaced by the current time. The Updated or Received event
     * depends on whether storage already held this id. Then createLogic's map put replaces any
     * earlier logic under the same key.
     */
    public final void handleInAppMessage(final NotifyGcmMessage gcmMessage) {
        if (gcmMessage.isDeleted()) {
            handleRemoveMessage(gcmMessage);
        } else {
            if (gcmMessage.timestamp == 0) {
                gcmMessage.timestamp = System.currentTimeMillis();
            }
            // The previous stored state is read here, before put() below overwrites the entry.
            final NotifyInAppLogicData message = new NotifyInAppLogicData(gcmMessage, storage.getItemState(gcmMessage.getMessageId()), sessionProvider.get().getSession().getId());
            storage.ensureLoaded();
            if (storage.items.containsKey(message.message.getMessageId())) {
                if (message.message.isDeleted()) {
                    messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_INAPP_REMOVE, message.message.getMessageId()));
                }
                eventsStorage.get().collectEvent("InAppStatus", "Updated", null, gcmMessage.getMetadataString(), 1);
            } else {
                eventsStorage.get().collectEvent("InAppStatus", "Received", null, gcmMessage.getMetadataString(), 1);
            }
            storage.put(message.message.getMessageId(), message);
            createLogic(message);
        }
    }

    /**
     * Storage is touched only when a logic was actually in the map, and save() runs only if a
     * stored item was removed too. Returns whether a logic was removed.
     */
    public final boolean removeLogic(@NonNull String messageId) {
        if (logics.remove(messageId) != null) {
            storage.ensureLoaded();
            if (storage.items.remove(messageId) != null) {
                storage.save();
            }
            Logger.logVerboseFormat(TAG, "InApp with id %s removed", messageId);
            return true;
        }
        return false;
    }

    /**
     * The REMOVE post and the Removed event happen only when a live logic existed. The post is
     * later broadcast to the remaining logics, since the removed one is already gone from the map.
     */
    public final boolean handleRemoveMessage(@NonNull final NotifyGcmMessage gcmMessage) {
        Logger.logVerboseFormat(TAG, "Handle remove inapp %s", gcmMessage.getMessageId());
        if (removeLogic(gcmMessage.getMessageId())) {
            messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_INAPP_REMOVE, gcmMessage.getMessageId()));
            eventsStorage.get().collectEvent("InAppStatus", "Removed", null, gcmMessage.getMetadataString(), 1);
            return true;
        }
        return false;
    }

    public final void requestUpdate() {
        Logger.logVerbose(TAG, "Handle request update inapp");
        // While the instance secret is pending, this asks for a settings update and sets
        // waitingForSecret so the InstanceApiResponse branch retries the fetch.
        if (apiSettings.get().needToSendInstanceSecret()) {
            waitingForSecret = true;
            messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
            Logger.logErrorMessage(TAG, "Instance secret need to send. When instance secret send, retry fetch");
            return;
        }
        // A fetch needs a user id pair whose first value is non-empty; otherwise it only logs.
        if (apiSettings.get().getUserId() != null
                && !TextUtils.isEmpty(apiSettings.get().getUserId().first)) {
            final List<RequestTimestamp> inApps = new ArrayList<>(logics.size());
            for (ServerNotifyLogic logic : logics.values()) {
                final NotifyGcmMessage gcm = logic.data.message;
                final NotifyGcmMessage.InApp inApp = gcm.inapp;
                // A logic whose message has no inapp part is reported and left out of the request,
                // but it stays in the map.
                if (inApp == null) {
                    ExceptionReporter.reportSilentFormat(TAG, new IllegalArgumentException(), "Not found InApp in InApp message %s", gcm.getMessageId());
                    continue;
                }
                // Uses the in-app part's timestamp, not the message timestamp. For example, logics
                // a and b give [(a, ta), (b, tb)].
                inApps.add(new RequestTimestamp(gcm.getMessageId(), inApp.timestamp));
            }
            // Marked before the request is launched, so the fetch is recorded even if launching
            // fails.
            apiSettings.get().markLastFetchInApp();
            Logger.logVerboseFormat(TAG, "Request inapp data with inapps: %s", Arrays.toString(inApps.toArray()));
            RequestLauncher.launch(TAG, requestExecutor.get(), requestFactory.get().inAppApiRequest(inApps));
        } else {
            Logger.logVerbose(TAG, "Can't execute update InApp without userid!");
        }
    }

}
