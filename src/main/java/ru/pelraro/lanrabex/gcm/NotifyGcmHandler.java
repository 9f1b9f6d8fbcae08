/*
 * Receives push payloads from the message bus, filters them and dispatches them by type.
 * initialize subscribes to GCM_MESSAGE_RECEIVED. handleMessage then checks the server id and
 * parses the JSON into a NotifyGcmMessage. It runs the empty-id, instance, duplicate and TTL
 * checks in that order; each records a PushStatus event when it rejects a message. Accepted
 * messages are timestamped and logged as Delivered, then either trigger a bus request (PING,
 * FETCH_CONTENT) or go to a process method that records an event, may send a push-status request
 * and reposts the message. receivedMessageIds keeps state across calls.
 */
package ru.pelraro.lanrabex.gcm;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.inject.Inject;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.AppResources;
import lanrabex.component.EventsStorage;
import lanrabex.device.InstanceInfo;
import lanrabex.core.Initializable;
import lanrabex.network.RequestLauncher;
import lanrabex.request.RequestFactory;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.utils.json.JsonHelper;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * Этот класс предназначен для обработки gcm сообщений, полученных от сервера нотифая. Обработка включает в себя
 * предварительные проверки (пустой id, сверка instance id, дубликаты, ttl) и рассылку сообщения по его типу.
 * <p/>
 * Ошибки разбора и обработки сообщения перехватываются и отправляются как события статуса пуша.
 */
public class NotifyGcmHandler implements MessageHandler, Initializable {

    /**
     * Used as the log tag and also passed to MessageHelper.getType and RequestLauncher.launch.
     */
    private static final String TAG = "NotifyGcmHandler";

    @NonNull
    public final MessageDispatcher eventBus;
    @NonNull
    public final AppResources appResources;
    @NonNull
    public final EventsStorage eventCollector;
    /**
     * The Lazy dependencies are resolved with get() only when a step needs them; for example, the
     * instance info is looked up only for messages that carry an instance_id.
     */
    @NonNull
    public final Lazy<InstanceInfo> instanceIdProvider;
    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;
    @NonNull
    public final Lazy<RequestExecutor> requestQueue;
    @NonNull
    public final Lazy<RequestFactory> pushStatusRequestFactory;

    // используется для быстрой проверки дубликатов gcm сообщений
    @NonNull
    public final HashSet<String> receivedMessageIds = new HashSet<>();

    /**
     * constructor uses dagger injections
     */
    @Inject
    public NotifyGcmHandler(
            @NonNull final MessageDispatcher eventBus,
            @NonNull final AppResources appResources,
            @NonNull final EventsStorage eventCollector,
            @NonNull final Lazy<InstanceInfo> instanceIdProvider,
            @NonNull final Lazy<NotifyApiSettings> apiSettings,
            @NonNull final Lazy<RequestExecutor> requestQueue,
            @NonNull final Lazy<RequestFactory> pushStatusRequestFactory) {

        this.eventBus = eventBus;
        this.appResources = appResources;
        this.eventCollector = eventCollector;
        this.instanceIdProvider = instanceIdProvider;
        this.apiSettings = apiSettings;
        this.requestQueue = requestQueue;
        this.pushStatusRequestFactory = pushStatusRequestFactory;
    }

    @Override
    public void initialize() {
        // Without this registration the bus never delivers GCM_MESSAGE_RECEIVED here, so
        // initialize must run before any push can be handled.
        this.eventBus.register(Collections.singletonList(MessageType.GCM_MESSAGE_RECEIVED), this);
    }

    @Override
    public boolean handleMessage(@NonNull final Message message) {
        final MessageType type = MessageHelper.getType(message, TAG, MessageHelper.MessageMode.NORMAL);
        if (type == MessageType.GCM_MESSAGE_RECEIVED) {
            // Argument 0 carries the sender's server id and argument 1 the raw JSON payload.
            final String serverIdReceived = MessageHelper.getArg(message, 0);
            this.appResources.ensureLoaded();
            final String serverIdRegistered = this.appResources.serverId;
            // Messages from a server id other than the one registered here fall through to
            // return false and are left unhandled. ensureLoaded runs first so that serverId
            // is read from loaded storage.
            if (serverIdRegistered.equals(serverIdReceived)) {
                final String messageRaw = MessageHelper.getArg(message, 1);
                Logger.logVerboseFormat(TAG, "gcm message received: %s", messageRaw);

                try {
                    // A malformed payload throws JsonParseException here, which the catch below
                    // turns into a JsonError event.
                    final NotifyGcmMessage messageParsed = JsonHelper.fromJson(messageRaw, NotifyGcmMessage.class);
                    // The order matters: isDuplicate stores the id as a side effect, so it runs
                    // only after empty and foreign-instance messages are rejected, and null or
                    // empty ids never enter the set. Each rejecting check returns true so the bus
                    // treats the message as consumed.
                    if (this.isMetaEmpty(messageParsed)) {
                        Logger.logErrorMessage(TAG, "notification with empty id");
                        return true;
                    }
                    if (this.isInstanceMismatch(messageParsed)) {
                        Logger.logErrorMessage(TAG, "notification with not matched instance id");
                        return true;
                    }
                    if (this.isDuplicate(messageParsed)) {
                        Logger.logDebug(TAG, "notification dropped as a duplicate");
                        return true;
                    }

                    // An expired message is dropped unless its notification has show_expired equal
                    // to 1, in which case processing continues as if the TTL were still valid.
                    if (this.isTtlExpired(messageParsed)) {
                        Logger.logErrorMessage(TAG, "notification ttl expired");
                        try {
                            final Integer showExpired = messageParsed.getNotification().show_expired;
                            // A missing show_expired and any value other than 1, such as 0 or 2,
                            // both drop the message.
                            if (showExpired == null || showExpired.intValue() != 1) {
                                return true;
                            }
                            Logger.logDebug(TAG, "notification ttl expired, but silent show expired true");
                        } catch (NotifyGcmMessage.IllegalContentException e) {
                            // просроченное сообщение без уведомления молча отбрасывается
                            return true;
                        }
                    }

                    // The local receive time is written into the message before routing, so every
                    // consumer of the reposted message sees it.
                    messageParsed.timestamp = System.currentTimeMillis();
                    final Map attributes = new HashMap();
                    attributes.put("PushReceivedType", messageParsed.getType());
                    attributes.put("PushStatus", "Delivered");
                    // This Delivered batch event is recorded for every accepted message of any
                    // type before the switch, so a PING produces both this event and the
                    // PingReceived event below.
                    this.eventCollector.collectEventBatch(attributes, messageParsed.getMetadataString(), this.getPriority(messageParsed));

                    switch (messageParsed.getType()) {
                        case PING:
                            Logger.logVerboseFormat(TAG, "process ping message: %s", messageRaw);
                            this.eventCollector.collectEvent(
                                    "PushStatus",
                                    "PingReceived",
                                    null,
                                    messageParsed.getMessageId(),
                                    this.getPriority(messageParsed));
                            // PING does not forward the message itself; it only asks for the API
                            // settings to be refreshed.
                            this.eventBus.post(MessageHelper.createMessage(MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, (Object) null));
                            return true;
                        case FETCH_CONTENT:
                            this.eventBus.post(MessageHelper.createMessage(MessageType.NOTIFY_INAPP_FETCH_DATA, (Object) null));
                            return true;
                        case NOTIFICATION:
                            this.processNotification(messageParsed);
                            return true;
                        case INAPP:
                            this.processInapp(messageParsed);
                            return true;
                        case BANNER:
                            this.processBanner(messageParsed);
                            return true;
                        default:
                            // An unknown type is reported as IllegalArgumentException and lands in
                            // the Throwable catch, which records a GeneralError event.
                            throw new IllegalArgumentException("unexpected message type " + messageParsed.getType());
                    }
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    // Error events use getPriority(null), that is 5, because the parsed message
                    // may not exist when parsing failed.
                    Logger.logError(TAG, "failed to process server notification with illegal format", e);
                    this.eventCollector.collectEvent(
                            "PushStatus",
                            "FormatError",
                            null,
                            null,
                            this.getPriority(null));
                } catch (JsonParseException e) {
                    Logger.logError(TAG, "failed to process server notification with unexpected json", e);
                    this.eventCollector.collectEvent(
                            "PushStatus",
                            "JsonError",
                            null,
                            null,
                            this.getPriority(null));
                } catch (Throwable e) {
                    ExceptionReporter.reportSilent(TAG, "failed to process server notification", e);
                    this.eventCollector.collectEvent(
                            "PushStatus",
                            "GeneralError",
                            null,
                            null,
                            this.getPriority(null));
                }
                // Any failure caught above still counts as handled, so the message is not passed
                // on to other handlers.
                return true;
            }
        }

        // Reached for other message types and for a server id mismatch.
        return false;
    }

    public final void processInapp(@NonNull final NotifyGcmMessage message)
            throws NotifyGcmMessage.IllegalContentException {
        Logger.logVerbose(TAG, "process inapp");
        // processInapp and processBanner follow the same steps: record a Delivered event tagged
        // with the message metadata, send a push-status request if the message asks for one, then
        // repost the message for other handlers.
        this.eventCollector.collectEvent(
                "PushStatus",
                "Delivered",
                null,
                message.getMetadataString(),
                this.getPriority(message));

        if (message.isPushStatusRequired()) {
            this.sendPushStatus(message, "Delivered");
        }

        // The parsed message object is the payload of NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, so
        // listeners receive it with its timestamp already set.
        this.eventBus.post(MessageHelper.createMessage(MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
    }

    public final void processBanner(@NonNull final NotifyGcmMessage message)
            throws NotifyGcmMessage.IllegalContentException {
        Logger.logVerbose(TAG, "process banner");
        this.eventCollector.collectEvent(
                "PushStatus",
                "Delivered",
                null,
                message.getMetadataString(),
                this.getPriority(message));

        if (message.isPushStatusRequired()) {
            this.sendPushStatus(message, "Delivered");
        }

        this.eventBus.post(MessageHelper.createMessage(MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
    }

    // приоритет отправки событий: 5 — сразу, 1 — отложенно
    public static int getPriority(@Nullable final NotifyGcmMessage message) {
        // Events without a parsed message always go out immediately; a message whose
        // isSendEventsImmediately is false gets 1, so its events are sent later.
        if (message == null) {
            return 5;
        } else {
            return message.isSendEventsImmediately()
                    ? 5
                    : 1;
        }
    }

    public final boolean isMetaEmpty(@NonNull final NotifyGcmMessage message) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one makes the message fail
        // here; the event carries no metadata because the message has no usable id.
        if (TextUtils.isEmpty(message.getMessageId())) {
            this.eventCollector.collectEvent(
                    "PushStatus",
                    "EmptyMeta",
                    null,
                    null,
                    this.getPriority(null));
            return true;
        }
        return false;
    }

    public final boolean isInstanceMismatch(@NonNull final NotifyGcmMessage message) {
        // A message without an instance_id is accepted by any instance.
        if (TextUtils.isEmpty(message.instance_id)) {
            return false;
        } else if (!TextUtils.equals(message.instance_id, this.instanceIdProvider.get().getId())) {
            this.eventCollector.collectEvent(
                    "PushStatus",
                    "InstanceNotMatched",
                    null,
                    message.getMetadataString(),
                    this.getPriority(message));
            return true;
        }
        return false;
    }

    public final boolean isDuplicate(@NonNull final NotifyGcmMessage message) {
        // HashSet.add returns true only the first time an id is seen. For example, if id "a"
        // arrives twice, the first add returns true and the message passes, while the second
        // returns false and a Duplicate event is recorded. The set is never cleared in this class.
        if (this.receivedMessageIds.add(message.getMessageId())) {
            return false;
        }
        this.eventCollector.collectEvent(
                "PushStatus",
                "Duplicate",
                null,
                message.getMetadataString(),
                this.getPriority(message));
        return true;
    }

    public final boolean isTtlExpired(@NonNull final NotifyGcmMessage message) {
        // A message without a ttl never expires; otherwise validateServerTTL compares issue_time
        // and ttl and returns true while the message is still valid.
        if (message.ttl == null || this.apiSettings.get().validateServerTTL(message.issue_time, message.ttl)) {
            return false;
        }

        this.eventCollector.collectEvent(
                "PushStatus",
                "TtlExpired",
                null,
                message.getMetadataString(),
                this.getPriority(message));
        return true;
    }

    public final void sendPushStatus(@NonNull final NotifyGcmMessage message,
                                     @NonNull final String pushStatus) {

        // The current local time is converted to server time for the status request, which is
        // handed to the request executor and launched without waiting for a result.
        RequestLauncher.launch(TAG, this.requestQueue.get(), this.pushStatusRequestFactory.get()
                .createPushStatusRequest(
                        message.getMetadataString(),
                        pushStatus,
                        this.apiSettings.get().convertToServerTimeStamp(System.currentTimeMillis())));
    }

    public final void processNotification(@NonNull final NotifyGcmMessage message)
            throws NotifyGcmMessage.IllegalContentException {
        Logger.logVerbose(TAG, "process notification");
        // Failures while reading the notification, toast or landing throw IllegalContentException
        // to handleMessage, which records a FormatError event. The landing is chosen by the
        // toast's landing key from the landings map.
        final NotifyGcmMessage.Notification notification = message.getNotification();
        final NotifyGcmMessage.Notification.Toast toast = notification.getToast();
        final Map<String, NotifyGcmMessage.Notification.Landing> landings = notification.getLandings();
        final NotifyGcmMessage.Notification.Landing landing =
                NotifyGcmMessage.Notification.getLanding(toast.landing, landings);

        // Unlike inapp and banner messages, notifications record the landing type under
        // PushReceivedLandingType instead of a Delivered event.
        this.eventCollector.collectEvent(
                "PushReceivedLandingType",
                landing.getLandingType(),
                null,
                message.getMetadataString(),
                this.getPriority(message));

        if (message.isPushStatusRequired()) {
            this.sendPushStatus(message, "Delivered");
        }

        this.eventBus.post(MessageHelper.createMessage(MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED, message));
    }
}
