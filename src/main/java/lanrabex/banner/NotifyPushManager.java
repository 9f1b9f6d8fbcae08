/*
 * Handles push notifications by keeping one LocalNotifyLogic per message id in memory, with a
 * matching PushObjectStorage entry, and routing bus messages to them. handleMessage turns incoming
 * GCM notifications into stored data plus a logic. It forwards user and state actions to the one
 * logic whose id the message carries and broadcasts server, batch and timeout events to every
 * logic. It also writes a logic's current data back to storage, or drops it once the stored state
 * is COMPLETED. createLogic and removeLogic keep the map and storage in step, and report silently
 * when only one side held an id. The map is a plain HashMap with no locking.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.inject.Inject;

import lanrabex.activity.BaseNotifyLogic;
import lanrabex.activity.LocalNotifyLogic;
import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.EventsStorage;
import lanrabex.device.StorageConfig;
import lanrabex.device.StorageItem;
import lanrabex.push.PushObjectStorage;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.api.NotifyModule.CoreState;

public class NotifyPushManager implements MessageHandler {

    /**
     * Live logic objects keyed by message id; NotifyManagerImpl.initialize fills it from storage
     * at start-up, and the GCM path adds to it at run time.
     */
    public final Map<String, LocalNotifyLogic> logics = new HashMap<>();
    public final MessageDispatcher messageBus;
    public final PushObjectStorage storage;
    public final CoreState coreState;
    public final NotifyApiComponent apiComponent;
    /**
     * Lazy, so the events storage is obtained only when createLogic first reports an init failure.
     */
    public final Lazy<EventsStorage> analytics;

    @Inject
    public NotifyPushManager(@NonNull final MessageDispatcher messageBus,
                      @NonNull final StorageConfig storageConfig,
                      @NonNull final CoreState coreState,
                      @NonNull NotifyApiComponent apiComponent,
                      @NonNull Lazy<EventsStorage> analytics) {
        this.messageBus = messageBus;
        this.coreState = coreState;
        this.apiComponent = apiComponent;
        // Built here from the config rather than injected, so each manager instance owns its own
        // PushObjectStorage.
        this.storage = new PushObjectStorage(storageConfig);
        this.analytics = analytics;
    }

    @Nullable
    public final LocalNotifyLogic createLogic(@NonNull NotifyPushLogicData data) {
        try {
            LocalNotifyLogic logic = new LocalNotifyLogic(data, apiComponent);
            logics.put(data.getKey(), logic);
            logic.initialize();
            return logic;
        } catch (final Exception exception) {
            Logger.logErrorFormat(
                    NotifyPushManager.TAG,
                    exception,
                    "Failed to init notify logic %s (%s)",
                    data.getKey(),
                    data.message.getMessageId()
            );
            analytics.get().collectEvent("NotifyMessageErrorType",
                    "ManagerInitError",
                    null,
                    data.message.getMetadataString(),
                    1);
            // Rollback also deletes the stored entry, so a message whose logic cannot start is not
            // retried by the next initialize. The caller gets null.
            removeLogic(data.getKey());
            return null;
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        boolean result = false;
        MessageHelper.MessageMode messageMode = coreState.enabled
                ? MessageHelper.MessageMode.EXTENDED : MessageHelper.MessageMode.NONE;
        MessageType messageType = MessageHelper.getType(msg, NotifyPushManager.TAG, messageMode);
        switch (messageType) {
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED: {
                NotifyGcmMessage message = MessageHelper.getArg(msg);
                Logger.logVerboseFormat(NotifyPushManager.TAG, "handle message %s", message);
                final NotifyGcmMessage.MessageType type;
                try {
                    // getType throws IllegalContentException for content it cannot classify. Such
                    // messages are logged and reported as unhandled (false).
                    type = message.getType();
                } catch (final NotifyGcmMessage.IllegalContentException e) {
                    Logger.logDebugFormat(NotifyPushManager.TAG, "This type %s is not supported", message);
                    result = false;
                    break;
                }
                if (type == NotifyGcmMessage.MessageType.NOTIFICATION) {
                    // A repeated delivery of an id already in memory is ignored. No second logic
                    // is created and the stored data is not overwritten.
                    if (logics.containsKey(message.getMessageId())) {
                        Logger.logDebugFormat(NotifyPushManager.TAG, "Notification %s has been already added", message);
                        result = false;
                    } else {
                        final NotifyPushLogicData data = new NotifyPushLogicData(message);
                        // Data is stored before the logic is created, which createLogic's rollback
                        // relies on. The result is true only when the logic initialized.
                        storage.put(data.message.getMessageId(), data);

                        result = createLogic(data) != null;
                    }
                } else {
                    Logger.logDebugFormat(NotifyPushManager.TAG, "This type %s is not supported", message);
                    result = false;
                }
                break;
            }
            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                // URL clicks read their bundle as argument 0, while the action types below use the
                // single-argument getArg.
                Bundle bundle = MessageHelper.getArg(msg, 0);
                String id = bundle.getString("notification_id");
                result = dispatchToLogic(msg, id);
                break;
            }
            case NOTIFY_MANAGER_BUTTON_ACTION:
            case NOTIFY_MANAGER_LANDING_CLOSED:
            case NOTIFY_MANAGER_OPEN_ACTION:
            case NOTIFY_MANAGER_DISMISS_ACTION: {
                Bundle bundle = MessageHelper.getArg(msg);
                String id = bundle.getString("notification_id");
                result = dispatchToLogic(msg, id);
                break;
            }
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER: {
                // These types carry the notification id directly as a String argument rather than
                // inside a Bundle.
                String id = MessageHelper.getArg(msg);
                result = dispatchToLogic(msg, id);
                break;
            }
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE: {
                String id = MessageHelper.getArg(msg, 0);
                result = dispatchToLogic(msg, id);
                break;
            }
            case SERVER_ACTION_REMOVED:
            case SERVER_ACTION_FAILURE:
            case SERVER_ACTION_RESULT:
            case NOTIFY_DOWNLOAD_BATCH:
            case NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS:
            case NOTIFY_CONTENT_STATE_CHANGED: {
                // Broadcast types: the result is false when no logics exist, and otherwise true
                // only if every logic returned true.
                result = dispatchToAllLogics(msg);
                break;
            }
            case API_RESET: {
                // Clears memory and storage in bulk, bypassing removeLogic, so no per-id logging
                // or mismatch reports happen on reset.
                logics.clear();
                storage.clear();
                result = true;
                break;
            }
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA: {
                // The id is looked up in storage first. An id missing from storage, or stored but
                // not COMPLETED with no logic in memory, leaves result false.
                String notifyId = MessageHelper.getArg(msg);
                storage.ensureLoaded();
                NotifyPushLogicData logicData = storage.items.get(notifyId);
                if (logicData != null) {
                    // The COMPLETED check reads the stored copy, not the logic's data. Removal
                    // goes through removeLogic so map and storage are cleared together.
                    if (logicData.getState() == NotifyLogicStateEnum.COMPLETED) {
                        removeLogic(notifyId);
                        result = true;
                    } else {
                        LocalNotifyLogic logic = logics.get(notifyId);
                        if (logic != null) {
                            // The in-memory logic's data replaces the stored entry and is saved,
                            // so storage catches up with state changes made by the logic.
                            logicData = (NotifyPushLogicData) logic.data;
                            storage.ensureLoaded();
                            storage.items.put(notifyId, logicData);
                            storage.save();
                            result = true;
                        }
                    }
                }
                break;
            }
            default: {
                result = false;
            }
        }
        return result;
    }

    public final void removeLogic(@NonNull String messageId) {
        // Each side is removed independently, and storage is saved only if it held the id. An id
        // found in neither place is a silent no-op, and an id found in just one place is logged
        // and reported as a mismatch.
        boolean removedFromMemory = logics.remove(messageId) != null;
        storage.ensureLoaded();
        StorageItem removedItem = storage.items.remove(messageId);
        if (removedItem != null) {
            storage.save();
        }
        boolean removedFromStorage = removedItem != null;
        if (removedFromMemory) {
            Logger.logVerboseFormat(TAG, "Notification object with id %s removed from memory", messageId);
        }
        if (removedFromStorage) {
            Logger.logVerboseFormat(TAG, "Notification with id %s removed from storage", messageId);
        }
        if (removedFromMemory && !removedFromStorage) {
            ExceptionReporter.reportSilentFormat(
                    TAG, new RuntimeException(), "Notification removed from memory, but not found in storage");
        }
        if (!removedFromMemory && removedFromStorage) {
            ExceptionReporter.reportSilentFormat(
                    TAG, new RuntimeException(), "Notification removed from storage, but not found in memory");
        }
    }

    /**
     * Returns false when there are no logics. Otherwise every logic's result is ANDed, so three
     * logics returning true, false and true give false. A logic that throws
     * IllegalContentException is reported, leaves result unchanged, and the remaining logics still
     * run. Iterating a copy keeps changes to the map during dispatch from affecting which logics
     * are visited.
     */
    public final boolean dispatchToAllLogics(@NonNull Message msg) {
        if (logics.isEmpty()) {
            return false;
        }

        boolean result = true;

        for (final BaseNotifyLogic l : new LinkedList<>(logics.values())) {
            try {
                result &= l.handleMessage(msg);
            } catch (final NotifyGcmMessage.IllegalContentException e) {
                ExceptionReporter.reportSilentFormat(
                        NotifyPushManager.TAG,
                        e,
                        "Error while processing %s on message logic %s",
                        msg,
                        l.data.getKey()
                );
            }
        }

        return result;
    }

    /**
     * A null or empty id and an unknown id both return false without touching any logic. An
     * IllegalContentException from the logic is reported and also yields false.
     */
    public final boolean dispatchToLogic(@NonNull Message msg, String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return false;
        }

        BaseNotifyLogic l = logics.get(messageId);
        if (l == null) {
            Logger.logVerboseFormat(NotifyPushManager.TAG, "Notification with id %s not found", messageId);
            return false;
        }

        try {
            return l.handleMessage(msg);
        } catch (final NotifyGcmMessage.IllegalContentException e) {
            ExceptionReporter.reportSilentFormat(
                    NotifyPushManager.TAG,
                    e,
                    "Error while processing %s on message logic %s",
                    msg,
                    l.data.getKey()
            );
            return false;
        }
    }

    private static final String TAG = "NotifyPushManager";
}
