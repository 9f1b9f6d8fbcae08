/*
 * Base class for one step in processing a notify message. Each subclass pairs a
 * NotifyLogicStateEnum value with the shared NotifyLogicData record and with lazily resolved bus,
 * settings and network services. Subclasses decide transitions through resolveNextState and
 * handleMessage, both of which return the state to move to, and they may override the empty
 * onStateChanged hook. The base class adds helpers that post a data-update message keyed by the
 * message id, choose a job priority, gather image URLs from the message's landings and toast, and
 * collect network and process diagnostics as string properties.
 */
package ru.pelraro.lanrabex.logic.state;

import android.app.ActivityManager;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public abstract class NotifyLogicState {
    /**
     * The state this object represents. It is fixed at construction.
     */
    public final NotifyLogicStateEnum state;
    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;
    @NonNull
    public final NotifyLogicData logicData;
    /**
     * Lazy wrappers resolve each service on the first get(), so building a state object does not
     * create the bus, settings or network manager.
     */
    @NonNull
    public final Lazy<MessageDispatcher> eventBus;
    @NonNull
    public final Lazy<NetworkManager> networkManager;

    public NotifyLogicState(NotifyLogicStateEnum state,
                               @NonNull NotifyLogicData logicData,
                               @NonNull Lazy<MessageDispatcher> eventBus,
                               @NonNull Lazy<NotifyApiSettings> apiSettings,
                               @NonNull Lazy<NetworkManager> networkManager) {
        this.state = state;
        this.apiSettings = apiSettings;
        this.logicData = logicData;
        this.eventBus = eventBus;
        this.networkManager = networkManager;
    }

    /**
     * Empty by default. Subclasses may override it to react to a move to nextState.
     */
    public void onStateChanged(NotifyLogicStateEnum nextState) {
    }

    /**
     * Must return a non-null state even when prevState is null. It may throw
     * IllegalContentException when the message content cannot be read.
     */
    @NonNull
    public abstract NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException;

    public void postUpdateData() {
        if (eventBus == null) {
            return;
        }

        // The payload is logicData.getKey(), the message id, so listeners can tell which stored
        // record changed.
        eventBus.get().post(MessageHelper.createMessage(MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA, logicData.getKey()));
    }

    public int getJobPriority() {
        // When this feature flag is on, every message gets priority 5 regardless of its own
        // setting. With the flag off, isSendEventsImmediately false gives 1 and true gives 5.
        if (apiSettings.get().isFeatureEnabled("notify_restrict_background_optimization")) {
            return 5;
        }
        return logicData.message.isSendEventsImmediately() ? 5 : 1;
    }

    /**
     * Unlike resolveNextState, the result here is nullable.
     */
    @Nullable
    public abstract NotifyLogicStateEnum handleMessage(@NonNull MessageType type, @NonNull Message msg) throws NotifyGcmMessage.IllegalContentException;

    /**
     * Landings are read only from the section that matches the message type, and only when that
     * section is non-null. The notification type also adds the toast's big image and display
     * image. URLs are not deduplicated, so a toast image equal to a template image_url is listed
     * twice.
     */
    public List<String> getImageUrls() throws NotifyGcmMessage.IllegalContentException {
        NotifyGcmMessage message = logicData.message;
        List<String> urls = new ArrayList<>();
        Map<String, Notification.Landing> landings = new HashMap<>();
        if(message.getType() == NotifyGcmMessage.MessageType.INAPP && message.inapp != null) {
            landings.putAll(message.getInApp().getLandings());
        }
        if(message.getType() == NotifyGcmMessage.MessageType.BANNER && message.banner != null) {
            landings.putAll(message.getBanner().getLandings());
        }
        if(message.getType() == NotifyGcmMessage.MessageType.NOTIFICATION && message.notification != null) {
            Notification notification = message.getNotification();
            landings.putAll(notification.getLandings());
            Notification.Toast toast = notification.getToast();
            if (!TextUtils.isEmpty(toast.big_image_url)) {
                urls.add(toast.big_image_url);
            }
            if (!TextUtils.isEmpty(toast.getDisplayImageUrl())) {
                urls.add(toast.getDisplayImageUrl());
            }
        }

        // Each landing has its own try, so a failure on one landing is logged with its key and the
        // remaining landings are still scanned.
        for (Map.Entry<String, Notification.Landing> e : landings.entrySet()) {
            try {
                Notification.Landing landing = e.getValue();
                if (landing == null) {
                    continue;
                }
                Notification.Landing.Activity activity = landing.getActivity();
                if (activity == null) {
                    continue;
                }
                Notification.Landing.Template template = activity.getTemplate();
                if (!TextUtils.isEmpty(template.image_url)) {
                    urls.add(template.image_url);
                }
                if (!TextUtils.isEmpty(template.dm_image_url)) {
                    urls.add(template.dm_image_url);
                }
                if (!TextUtils.isEmpty(template.top_image_url)) {
                    urls.add(template.top_image_url);
                }
            } catch (Exception ex) {
                Logger.logErrorFormat("NotifyLogicState", ex, "Failed get landing urls: %s", e.getKey());
            }
        }

        return urls;
    }

    /**
     * Properties are added one by one, so a failure part way still returns those already put. For
     * example, if reading the memory state throws, only has_network is returned.
     */
    public Map<String,String> collectProps(){
        Map<String,String> props = new HashMap<>();
        try {
            props.put("has_network", Boolean.toString(networkManager.get().hasNetwork()));
            ActivityManager.RunningAppProcessInfo myProcessInfo = new ActivityManager.RunningAppProcessInfo();
            // Fills the passed object with this process's importance, reason code, last trim level
            // and LRU position.
            ActivityManager.getMyMemoryState(myProcessInfo);
            props.put("pi_importance", String.valueOf(myProcessInfo.importance));
            props.put("pi_importance_reason_code", String.valueOf(myProcessInfo.importanceReasonCode));
            props.put("pi_last_trim", String.valueOf(myProcessInfo.lastTrimLevel));
            props.put("pi_lru", String.valueOf(myProcessInfo.lru));

        } catch (Exception e) {
            // The failure is reported silently and tagged with the message metadata; the caller
            // still receives a map.
            ExceptionReporter.reportSilentFormat("NotifyLogicState", e, "Error while generate props for %s", logicData.message.getMetadataString());
        }
        return props;
    }
}
