/*
 * Keeps the set of live banner logics in step with the server and the message bus. Bus messages
 * enter through handleMessage, which either starts a fetch, turns pushed or fetched banner
 * messages into stored NotifyBannerLogicData plus a running DefaultNotifyLogic, or forwards a
 * message to one banner or to all of them. The in-memory banners map and the persisted storage
 * items are changed together by handleBannerMessage and removeBanner. A fetch that must wait for
 * the instance secret sets fetchPending, and the next InstanceApiResponse seen as a server result
 * replays it. Every message is left unhandled while the notify_use_banner feature is off.
 */
package lanrabex.banner;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lanrabex.activity.DefaultNotifyLogic;
import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHandler;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.cache.MessageFilter;
import lanrabex.cache.NotifyGcmListener;
import lanrabex.component.EventsStorage;
import lanrabex.device.BannerStorage;
import lanrabex.device.StorageConfig;
import lanrabex.network.RequestLauncher;
import lanrabex.request.RequestFactory;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.requests.RequestTimestamp;
import ru.pelraro.lanrabex.requests.response.InstanceApiResponse;
import ru.pelraro.lanrabex.requests.response.NotifyBannerResponse;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.requests.response.ResponseBase;

public class BannerManager implements MessageHandler {

    @NonNull
    public final MessageDispatcher messageBus;
    @NonNull
    public final Lazy<RequestExecutor> requestManager;
    @NonNull
    public final Lazy<RequestFactory> bannerApi;
    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;
    @NonNull
    public final NotifyModule.CoreState coreApi;
    @NonNull
    public final Lazy<EventsStorage> analytics;

    /**
     * Running banner logic per logic key; entries are added only in startBanner and removed only
     * in removeBanner.
     */
    @NonNull
    public final Map<String, DefaultNotifyLogic> banners;

    /**
     * Persisted banner data keyed by message id, built around the injected StorageConfig; callers
     * run ensureLoaded before reading or changing its items.
     */
    public final BannerObjectStorage storage;

    public final NotifyApiComponent apiComponent;

    /**
     * Set when a fetch was deferred for the instance secret; cleared and replayed when the next
     * InstanceApiResponse result arrives.
     */
    public boolean fetchPending = false;

    @Inject
    public BannerManager(@NonNull MessageDispatcher messageBus,
                         @NonNull Lazy<RequestExecutor> requestManager,
                         @NonNull Lazy<RequestFactory> bannerApi,
                         @NonNull Lazy<NotifyApiSettings> apiSettings,
                         @NonNull Lazy<EventsStorage> analytics,
                         @NonNull NotifyModule.CoreState coreApi,
                         @NonNull StorageConfig storage,
                         @NonNull NotifyApiComponent apiComponent) {
        banners = new HashMap<>();
        this.messageBus = messageBus;
        this.requestManager = requestManager;
        this.bannerApi = bannerApi;
        this.apiSettings = apiSettings;
        this.coreApi = coreApi;
        this.storage = new BannerObjectStorage(storage);
        this.apiComponent = apiComponent;
        this.analytics = analytics;
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // The type is read before the feature check so the disabled branch can log it; the mode
        // passed depends on coreApi.enabled.
        final MessageType type = MessageHelper.getType(
                message,
                "NotifyBannerManager",
                coreApi.enabled ? MessageHelper.MessageMode.EXTENDED : MessageHelper.MessageMode.NONE
        );
        if (!apiSettings.get().isFeatureEnabled("notify_use_banner")) {
            Logger.logVerbose("NotifyBannerManager", "Disable banner. Stop handleMessage " + type.name());
            return false;
        }
        switch (type) {
            case APP_STATE_TRACKER_APP_OPENED:
                // App open starts a fetch only when the settings say one is due; otherwise the
                // message is reported as not handled.
                if (apiSettings.get().shouldFetchBanner()) {
                    requestBannerUpdate();
                    return true;
                }
                return false;
            case NOTIFY_BANNER_FETCH_DATA:
                requestBannerUpdate();
                return true;
            case NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED:
                NotifyGcmMessage notifyMessage = MessageHelper.getArg(message);
                Logger.logVerboseFormat("NotifyBannerManager", "handle message %s", notifyMessage);
                NotifyGcmMessage.MessageType notifyType;
                // A message whose type cannot be read is logged and reported as not handled
                // instead of failing the dispatch.
                try {
                    notifyType = notifyMessage.getType();
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    Logger.logDebugFormat("NotifyBannerManager", "This type %s is not supported", notifyMessage);
                    return false;
                }
                boolean result;
                // Banner messages are stored and started, fetch-content messages start a fetch,
                // and any other type returns false.
                if (notifyType == NotifyGcmMessage.MessageType.BANNER) {
                    handleBannerMessage(notifyMessage);
                    result = true;
                } else if (notifyType == NotifyGcmMessage.MessageType.FETCH_CONTENT) {
                    requestBannerUpdate();
                    result = true;
                } else {
                    result = false;
                }
                return result;
            case SERVER_ACTION_RESULT:
                boolean responseHandled = false;
                ResponseBase response = MessageHelper.getArg(message);
                // A successful banner response whose message list is null is not counted as
                // handled by this branch.
                if (response instanceof NotifyBannerResponse
                        && response.isOk()) {
                    List<NotifyGcmMessage> messages = ((NotifyBannerResponse) response).banner_messages;
                    if (messages != null) {
                        for (NotifyGcmMessage bannerMessage : messages) {
                            handleBannerMessage(bannerMessage);
                        }
                        responseHandled = true;
                    }
                }
                if (!responseHandled) {
                    // Any instance response counts as handled; a fetch deferred by
                    // requestBannerUpdate is retried here, with the flag cleared first so
                    // requestBannerUpdate can set it again if the secret is still needed.
                    if (response instanceof InstanceApiResponse) {
                        responseHandled = true;
                        if (fetchPending) {
                            fetchPending = false;
                            requestBannerUpdate();
                        }
                    }
                }
                return responseHandled;
            case NOTIFY_MANAGER_MESSAGE_UPDATE_DATA:
                String updateId = MessageHelper.getArg(message);
                boolean updated = false;
                final BannerStorage storage = this.storage;

                // Copies the live logic's current data over the stored copy and saves; nothing
                // changes unless the id is both stored and running.
                storage.ensureLoaded();
                NotifyBannerLogicData banner = (NotifyBannerLogicData) storage.items.get(updateId);
                DefaultNotifyLogic logic = banners.get(updateId);
                if (banner != null && logic != null) {
                    NotifyBannerLogicData updatedData = (NotifyBannerLogicData) logic.data;
                    storage.items.put(updateId, updatedData);
                    storage.save();
                    updated = true;
                }

                return updated;
            // These routing cases differ only in where the banner id sits: the sole argument, the
            // first of several arguments, or the notification_id entry of a Bundle.
            case NOTIFY_MANAGER_LANDING_RENDER_FAILED:
            case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                String id = MessageHelper.getArg(message);
                return handleMessageForBanner(message, id);
            case NOTIFY_MANAGER_REQUEST_DATA:
            case NOTIFY_STATE_SWITCH:
            case NOTIFY_STATE_DELAYED_MESSAGE:
                String logicId = MessageHelper.getArg(message, 0);
                return handleMessageForBanner(message, logicId);
            case NOTIFY_MANAGER_ICON_ACTION:
                Bundle data = MessageHelper.getArg(message);
                String notificationId = data.getString("notification_id");
                return handleMessageForBanner(message, notificationId);
            case NOTIFY_MANAGER_BANNER_SHOW:
                NotifyGcmListener listener = MessageHelper.getArg(message, 0);
                MessageFilter filter = MessageHelper.getArg(message, 1);
                // This local list shadows the banners field, hence this.banners below; only
                // banners whose state is LANDED are passed through the caller's filter to the
                // caller's listener.
                final LinkedList<NotifyGcmMessage> banners = new LinkedList<>();
                for (DefaultNotifyLogic iLogic : this.banners.values()) {
                    final NotifyBannerLogicData bannerData = (NotifyBannerLogicData) iLogic.data;
                    if (bannerData.getState() == NotifyLogicStateEnum.LANDED) {
                        banners.add(bannerData.message);
                    }
                }
                listener.onReceive(filter.doFilter(banners));
                return true;
            case NOTIFY_BANNER_REMOVE:
            case NOTIFY_DOWNLOAD_BATCH:
                return dispatchToAllBanners(message);
            case NOTIFY_INCORRECT_SIGNATURE:
            case NOTIFY_API_CHANGE_USER_ID:
                // Signature failures and user changes drop every banner; the values are copied
                // first because handleRemoveBanner removes entries from the map being walked.
                // Returns true even when there were none.
                for (DefaultNotifyLogic notifyLogic : new ArrayList<>(this.banners.values())) {
                    handleRemoveBanner(notifyLogic.data.message);
                }
                return true;
            default:
                return false;
        }

    }

    /**
     * Returns false when no banners exist, otherwise the AND of every logic's result; a logic that
     * throws is reported and leaves the result unchanged. Looping over a copy keeps iteration
     * apart from changes the handlers make to the map.
     */
    public final boolean dispatchToAllBanners(@NonNull Message message) {
        boolean result = true;
        if (banners.isEmpty()) {
            return false;
        }
        String errorMessage = "Error while processing %s on message logic %s";

        for (DefaultNotifyLogic logic : new LinkedList<>(banners.values())) {
            try {
                result &= logic.handleMessage(message);
            } catch (NotifyGcmMessage.IllegalContentException e) {
                ExceptionReporter.reportSilentFormat(
                        "NotifyBannerManager", e, errorMessage, message, logic.data.getKey());
            }
        }
        return result;
    }

    /**
     * Returns false for a null, empty or unknown id; otherwise the single logic's result, or false
     * if it throws.
     */
    public final boolean handleMessageForBanner(@NonNull Message message, String id) {
        boolean result = false;
        if (!TextUtils.isEmpty(id)) {
            DefaultNotifyLogic logic = banners.get(id);
            if (logic != null) {
                try {
                    result = logic.handleMessage(message);
                } catch (NotifyGcmMessage.IllegalContentException e) {
                    ExceptionReporter.reportSilentFormat(
                            "NotifyBannerManager", e, "Error while processing %s on message logic %s",
                            message, logic.data.getKey());
                }
            } else {
                Logger.logVerboseFormat("NotifyBannerManager", "Notification with id %s not found", id);
            }
        }
        return result;
    }

    /**
     * The logic is put in the map before initialize so removeBanner can find it if initialize
     * throws. On any failure an Invalid event is counted and removeBanner is called, which clears
     * stored data only if the logic had already been put in the map.
     */
    public final void startBanner(NotifyBannerLogicData logicData) {
        try {
            DefaultNotifyLogic logic = new DefaultNotifyLogic(logicData, apiComponent);
            banners.put(logicData.getKey(), logic);
            logic.initialize();
        } catch (Exception e) {
            ExceptionReporter.reportSilentFormat("NotifyBannerManager", e, "Failed to init notify banner logic %s (%s)", logicData.getKey(), logicData.message.getMetadataString());
            analytics.get().collectEvent("NotifyMessageErrorType", "Invalid", null, logicData.message.getMetadataString(), 1);
            removeBanner(logicData.getKey());
        }
    }

    /**
     * Deleted messages remove the banner; others get the current time if their timestamp is 0, are
     * saved under their message id and started. An id already in storage is an update:
     * NOTIFY_BANNER_REMOVE is posted for it and the event is Updated rather than Received.
     */
    public final void handleBannerMessage(NotifyGcmMessage message) {
        if (message.isDeleted()) {
            handleRemoveBanner(message);
        } else {
            if (message.timestamp == 0) {
                message.timestamp = System.currentTimeMillis();
            }
            NotifyBannerLogicData logicData = new NotifyBannerLogicData(message);
            BannerStorage storage = this.storage;
            storage.ensureLoaded();
            if (storage.items.containsKey(logicData.message.getMessageId())) {
                messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_BANNER_REMOVE, logicData.message.getMessageId()));
                analytics.get().collectEvent("BannerStatus", "Updated", null, message.getMetadataString(), 1);
            } else {
                analytics.get().collectEvent("BannerStatus", "Received", null, message.getMetadataString(), 1);
            }
            this.storage.put(logicData.message.getMessageId(), logicData);
            startBanner(logicData);
        }
    }

    /**
     * Returns true only when a live logic existed for the id; the stored entry is then removed as
     * well, and saved only if it was actually present. An id known only to storage is left
     * untouched.
     */
    public final boolean removeBanner(@NonNull String id) {
        boolean result = false;
        DefaultNotifyLogic logic = banners.remove(id);
        if (logic != null) {
            final BannerStorage storage = this.storage;
            storage.ensureLoaded();
            if (storage.items.remove(id) != null) {
                storage.save();
            }
            Logger.logVerboseFormat("NotifyBannerManager", "banner with id %s removed", id);
            result = true;
        }
        return result;
    }

    /**
     * The removal notice and Removed event are sent only when removeBanner removed something, so a
     * repeated delete returns false and posts nothing.
     */
    public final boolean handleRemoveBanner(@NonNull NotifyGcmMessage message) {
        boolean result = false;
        Logger.logVerboseFormat("NotifyBannerManager", "Handle remove banner %s", message.getMessageId());
        if (removeBanner(message.getMessageId())) {
            messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_BANNER_REMOVE, message.getMessageId()));
            analytics.get().collectEvent("BannerStatus", "Removed", null, message.getMetadataString(), 1);
            result = true;
        }
        return result;
    }

    /**
     * Three outcomes: defer until the instance secret is sent, send a fetch listing the running
     * banners, or skip when the user id is null or its first component is empty.
     */
    public final void requestBannerUpdate() {
        Logger.logVerbose("NotifyBannerManager", "Handle request update banner");
        if (apiSettings.get().needToSendInstanceSecret()) {
            // We will retry the request when we send our instance secret
            fetchPending = true;
            messageBus.post(MessageHelper.createMessage(MessageType.NOTIFY_API_SETTINGS_UPDATE_NOW, null));
            Logger.logErrorMessage("NotifyBannerManager", "Instance secret need to send. When instance secret send, retry fetch");
        } else if (apiSettings.get().getUserId() != null && !TextUtils.isEmpty(apiSettings.get().getUserId().first)) {
            // Each running banner adds its message id and banner timestamp, so two running banners
            // give two entries; a banner with no banner section is reported and left out.
            ArrayList<RequestTimestamp> timestamps = new ArrayList<>(banners.size());
            for (DefaultNotifyLogic bannerLogic : banners.values()) {
                final NotifyGcmMessage message = bannerLogic.data.message;
                NotifyGcmMessage.Banner banner = message.banner;
                if (banner != null) {
                    RequestTimestamp timestamp = new RequestTimestamp(message.getMessageId(), banner.timestamp);
                    timestamps.add(timestamp);
                } else {
                    ExceptionReporter.reportSilentFormat("NotifyBannerManager",
                            new IllegalArgumentException(), "Not found Banner in Banner message %s", message.getMessageId());
                }
            }
            apiSettings.get().markLastFetchBanner();
            Logger.logVerbose("NotifyBannerManager", "Request banner data with banners: %s");
            RequestLauncher.launch("NotifyBannerManager", requestManager.get(),
                    bannerApi.get().bannerApiRequest(timestamps));
        } else {
            Logger.logVerbose("NotifyBannerManager", "Can't execute update banner without userid!");
        }
    }
}
