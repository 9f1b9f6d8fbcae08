/*
 * Brings three notification managers together behind one component and, in initialize(),
 * subscribes each to the message bus and rebuilds its live logic objects from persisted data. Push
 * handling is always registered and restored; in-app and banner handling happen only when their
 * feature flags are on. Each restore loop walks a copy of the stored entries, throws on a key
 * already in memory, deletes COMPLETED entries from storage and starts logic for the rest.
 * initialize() has to run before messages reach the managers, and on the push side a second call
 * throws on any entry the first call restored.
 */
package lanrabex.banner;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedList;

import javax.inject.Inject;

import lanrabex.bus.MessageType;
import lanrabex.device.BannerStorage;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

/**
 * Exposes the in-app and banner managers through InAppComponent; the push manager is held and set
 * up here, but no getter returns it.
 */
public class NotifyManagerImpl implements InAppComponent {
    public final BannerManager bannerManager;
    public final InAppManager inAppManager;
    public final NotifyPushManager pushManager;

    @Inject
    public NotifyManagerImpl(@NonNull final NotifyPushManager pushManager,
                      @NonNull final InAppManager inAppManager,
                      @NonNull final BannerManager bannerManager) {
        this.pushManager = pushManager;
        this.inAppManager = inAppManager;
        this.bannerManager = bannerManager;
    }

    @Override
    public InAppManager getInAppManager() {
        return inAppManager;
    }

    @Override
    public BannerManager getBannerManager() {
        return bannerManager;
    }

    @Override
    public void initialize() {
        // Each of these types has a case in NotifyPushManager.handleMessage; a type left out here
        // is never routed to the push manager by this registration.
        pushManager.messageBus.register(Arrays.asList(
                MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
                MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                MessageType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                MessageType.NOTIFY_MANAGER_LANDING_CLOSED,
                MessageType.NOTIFY_MANAGER_DISMISS_ACTION,
                MessageType.NOTIFY_MANAGER_OPEN_ACTION,
                MessageType.NOTIFY_MANAGER_BUTTON_ACTION,
                MessageType.NOTIFY_MANAGER_REQUEST_DATA,
                MessageType.NOTIFY_CONTENT_STATE_CHANGED,
                MessageType.NOTIFY_CHECK_TIMEOUT_NOTIFICATIONS,
                MessageType.SERVER_ACTION_RESULT,
                MessageType.SERVER_ACTION_REMOVED,
                MessageType.SERVER_ACTION_FAILURE,
                MessageType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER,
                MessageType.API_RESET,
                MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                MessageType.NOTIFY_DOWNLOAD_BATCH,
                MessageType.NOTIFY_STATE_SWITCH,
                MessageType.NOTIFY_STATE_DELAYED_MESSAGE
        ), pushManager);

        // recreate logic objects
        Logger.logVerbose("NotifyPushManager", "initialize underlying logic array");

        // An empty storage skips the loop entirely, so a first run with no saved notifications
        // restores nothing.
        if (!pushManager.storage.isEmpty()) {
            // The LinkedList copy fixes the sequence being walked, since the body deletes
            // COMPLETED entries and createLogic's rollback removes failed ones from storage
            // mid-loop.
            for (final NotifyPushLogicData m : new LinkedList<>(pushManager.storage.getAll())) {
                // A key already present in logics aborts the whole initialization with
                // IllegalStateException; later entries are not restored.
                if (!pushManager.logics.containsKey(m.getKey())) {
                    // Completed notifications are deleted from storage instead of restored, and the
                    // loop goes on to the next entry, as the in-app and banner loops do.
                    if (m.getState() == NotifyLogicStateEnum.COMPLETED) {
                        Logger.logVerboseFormat("NotifyPushManager", "skip completed notification with id: %s", m.getKey());
                        pushManager.storage.delete(m.getKey());
                        continue;
                    }
                    // On an init failure createLogic returns null after removing the entry from
                    // memory and storage, so one broken entry does not stop the remaining ones.
                    pushManager.createLogic(m);
                } else {
                    throw new IllegalStateException("All notification keys must be unique");
                }
            }
        }

        // When the flag is off, in-app messages are neither registered nor restored.
        if (inAppManager.apiSettings.get().isFeatureEnabled("notify_use_inapp")) {
            // Several of these types, such as the action and state-switch messages, are also in
            // the push list above, so the bus holds both handlers for them.
            inAppManager.messageBus.register(Arrays.asList(
                    MessageType.NOTIFY_INAPP_FETCH_DATA,
                    MessageType.SERVER_ACTION_RESULT,
                    MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                    MessageType.NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE,
                    MessageType.NOTIFY_DOWNLOAD_BATCH,
                    MessageType.NOTIFY_INAPP_REMOVE,
                    MessageType.NOTIFY_INAPP_UPDATED,
                    MessageType.NOTIFY_API_CHANGE_USER_ID,
                    MessageType.NOTIFY_INCORRECT_SIGNATURE,
                    MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
                    MessageType.APP_STATE_TRACKER_APP_OPENED,
                    MessageType.NOTIFY_MANAGER_BUTTON_ACTION,
                    MessageType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                    MessageType.NOTIFY_MANAGER_DISMISS_ACTION,
                    MessageType.NOTIFY_MANAGER_OPEN_ACTION,
                    MessageType.NOTIFY_MANAGER_LANDING_CLOSED,
                    MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                    MessageType.NOTIFY_MANAGER_REQUEST_DATA,
                    MessageType.NOTIFY_STATE_SWITCH,
                    MessageType.NOTIFY_STATE_DELAYED_MESSAGE
            ), inAppManager);

            // Same restore pattern as the push loop: duplicate check first, then COMPLETED entries
            // are deleted and skipped, then createLogic for the rest.
            if (!inAppManager.storage.isEmpty()) {
                for (final NotifyInAppLogicData m : new LinkedList<>(inAppManager.storage.getAll())) {
                    if (inAppManager.logics.containsKey(m.getKey())) {
                        // A completed entry whose key is already in memory still throws here,
                        // because this check runs before the COMPLETED check.
                        throw new IllegalStateException("All inapp keys must be unique");
                    }
                    if (m.getState() == NotifyLogicStateEnum.COMPLETED) {
                        Logger.logVerboseFormat("NotifyInAppManager", "Remove %s because message COMPLETED", m.getKey());
                        inAppManager.storage.delete(m.getKey());
                        continue;
                    }
                    inAppManager.createLogic(m);
                }
            }

            // The in-app storage is read through its BannerStorage type. ensureLoaded precedes the
            // read of items, as it does before every direct access to items in NotifyPushManager.
            BannerStorage storage = inAppManager.storage;
            storage.ensureLoaded();
            Logger.logVerboseFormat("NotifyInAppManager", "Restore from storage %s inapps", storage.items.size());
        } else {
            Logger.logVerbose("NotifyInAppManager", "Disable inapp. Stop initialization");
        }

        // Mirrors the in-app branch, but restored entries go to startBanner and duplicates are
        // checked against the banners map rather than a logics map.
        if (bannerManager.apiSettings.get().isFeatureEnabled("notify_use_banner")) {
            bannerManager.messageBus.register(Arrays.asList(
                    MessageType.NOTIFY_BANNER_FETCH_DATA,
                    MessageType.NOTIFY_BANNER_REMOVE,
                    MessageType.SERVER_ACTION_RESULT,
                    MessageType.NOTIFY_MANAGER_MESSAGE_UPDATE_DATA,
                    MessageType.NOTIFY_DOWNLOAD_BATCH,
                    MessageType.NOTIFY_API_CHANGE_USER_ID,
                    MessageType.NOTIFY_INCORRECT_SIGNATURE,
                    MessageType.NOTIFY_GCM_HANDLER_MESSAGE_RECEIVED,
                    MessageType.APP_STATE_TRACKER_APP_OPENED,
                    MessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                    MessageType.NOTIFY_STATE_SWITCH,
                    MessageType.NOTIFY_STATE_DELAYED_MESSAGE,
                    MessageType.NOTIFY_MANAGER_REQUEST_DATA,
                    MessageType.NOTIFY_MANAGER_BANNER_SHOW,
                    MessageType.NOTIFY_MANAGER_ICON_ACTION
            ), bannerManager);

            if (!bannerManager.storage.isEmpty()) {
                for (final NotifyBannerLogicData m : new LinkedList<>(bannerManager.storage.getAll())) {
                    // Unique keys are required across banner storage; a key already in banners
                    // aborts banner restore with IllegalStateException.
                    if (bannerManager.banners.containsKey(m.getKey())) {
                        throw new IllegalStateException("All banner keys must be unique");
                    }
                    if (m.getState() == NotifyLogicStateEnum.COMPLETED) {
                        Logger.logVerboseFormat("NotifyBannerManager", "Remove %s because message COMPLETED", m.getKey());
                        bannerManager.storage.delete(m.getKey());
                        continue;
                    }
                    // startBanner's result is ignored, so a banner that fails to start does not
                    // stop the loop from this side.
                    bannerManager.startBanner(m);
                }
            }

            BannerStorage storage = bannerManager.storage;
            // Loading before the size is read keeps the logged count from reading an unloaded map.
            storage.ensureLoaded();
            Logger.logVerboseFormat("NotifyBannerManager", "Restore from storage %s banners", storage.items.size());
        } else {
            Logger.logVerbose("NotifyBannerManager", "Disable banner. Stop initialization");
        }
    }
}
