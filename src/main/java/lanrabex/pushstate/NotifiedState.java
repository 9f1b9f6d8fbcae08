/*
 * Runs the state in which a push is shown as a system notification (the toast), and serves as the
 * base of the pre-show state. resolveNextState checks the TTL first. It builds the toast fresh
 * after content waiting or pre-show, and restores it when there is no previous state or the
 * previous state was LANDED. showToast displays the toast only after checking that the content is
 * ready and that the app has been in the required foreground or background state for long enough;
 * it then marks the push as notified once. handleMessage reacts to the notification's dismiss,
 * open, button and blocked actions. Open and button go through a landing lookup, and their actions
 * run only when the state changes.
 */
package lanrabex.pushstate;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.cache.Availability;
import lanrabex.component.AppSession;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.content.ContentNotification;
import lanrabex.image.ImageLoader;
import lanrabex.notification.NotificationDisplayer;
import lanrabex.push.PushStateBase;
import lanrabex.request.RequestFactory;
import lanrabex.session.ExceptionReporter;
import lanrabex.session.Logger;
import lanrabex.state.NotifyUiState;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;

public class NotifiedState extends NotifyUiState {

    private static final String TAG = "NotifyPushStateNotified";

    public final Context context;
    public final AppSessionProvider sessionProvider;
    public final ImageLoader imageLoader;
    public final Lazy<NotificationDisplayer> notificationManager;
    public final Lazy<EventsStorage> eventCollector;

    /**
     * The logic data cast to its push form; a logic data object of any other type makes the
     * constructor throw ClassCastException.
     */
    public final NotifyPushLogicData pushData;
    /**
     * Provides the TTL and show-expiry checks over the same logic data, and is given this state.
     */
    public final PushStateBase restrictions;

    public NotifiedState(@NonNull NotifyLogicStateEnum stateEnum,
                         @NonNull NotifyLogicData logicData,
                         @NonNull Lazy<MessageDispatcher> messageDispatcherLazy,
                         @NonNull Lazy<NotifyApiSettings> apiSettings,
                         @NonNull Lazy<EventsStorage> eventsStorage,
                         @NonNull Lazy<NotificationDisplayer> notificationManager,
                         @NonNull AppSessionProvider sessionProvider,
                         @NonNull Context context,
                         @NonNull ImageLoader imageLoader,
                         @NonNull RequestExecutor requestExecutor,
                         @NonNull RequestFactory requestFactory,
                         @NonNull Lazy<NetworkManager> networkManager) {
        super(stateEnum, logicData, messageDispatcherLazy, eventsStorage, requestExecutor, requestFactory,
              context, apiSettings, networkManager);
        this.sessionProvider = sessionProvider;
        this.context = context;
        this.imageLoader = imageLoader;
        this.notificationManager = notificationManager;
        eventCollector = eventsStorage;
        pushData = (NotifyPushLogicData) logicData;
        restrictions = new PushStateBase(logicData,
                                         apiSettings,
                                         eventsStorage,
                                         notificationManager,
                                         this);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        final NotifyLogicStateEnum nextState;
        // An expired TTL ends the push before any toast work is done.
        if (restrictions.handleTtlExpired()) {
            nextState = NotifyLogicStateEnum.COMPLETED;
        } else {
            NotifyLogicStateEnum handledState = null;
            // A null previous state restores the toast with the restore event tagged Toast, and
            // LANDED restores it tagged Activity. WAITING_FOR_CONTENT and PRE_SHOW build the toast
            // directly, without the notify_keep_toast check.
            if (prevState == null) {
                handledState = restoreToast(false);
            } else if (prevState == NotifyLogicStateEnum.LANDED) {
                handledState = restoreToast(true);
            } else if (prevState == NotifyLogicStateEnum.WAITING_FOR_CONTENT
                    || prevState == NotifyLogicStateEnum.PRE_SHOW) {
                handledState = buildToast();
            } else {
                // Any other previous state is reported silently and the push ends.
                ExceptionReporter.reportSilentFormat(TAG, new RuntimeException(), "Incorrect prev state %s", prevState);
                handledState = NotifyLogicStateEnum.COMPLETED;
            }
            // The toast helpers return null when the toast was shown, which keeps the push in
            // NOTIFIED.
            nextState = handledState != null ? handledState : NotifyLogicStateEnum.NOTIFIED;
        }

        return nextState;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType messageType, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        try {
            switch (messageType) {
                case NOTIFY_MANAGER_DISMISS_ACTION:
                    // Dismiss removes the notification by the logic data key, records the dismiss,
                    // runs the toast's dismiss actions and ends the push.
                    notificationManager.get().cancel(logicData.getKey());
                    dismiss();
                    return NotifyLogicStateEnum.COMPLETED;
                case NOTIFY_MANAGER_OPEN_ACTION:
                    notificationManager.get().cancel(logicData.getKey());
                    // The TTL is checked again at open time. The notification has already been
                    // cancelled, so an expired push just ends without opening its landing.
                    if (restrictions.handleTtlExpired()) {
                        return NotifyLogicStateEnum.COMPLETED;
                    }
                    return openLanding();
                case NOTIFY_MANAGER_BUTTON_ACTION:
                    // The button index travels in the message's Bundle argument; handleButton
                    // checks its range.
                    final Bundle bundle = MessageHelper.getArg(message);
                    notificationManager.get().cancel(logicData.getKey());
                    return handleButton(bundle);
                case NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER:
                    // The user blocking the notification is recorded as an error and ends the
                    // push.
                    eventCollector.get().collectEvent("NotifyMessageErrorType", "BlockedByUser", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                    return NotifyLogicStateEnum.COMPLETED;
                default:
                    // Any other message type leaves the push in NOTIFIED.
                    break;
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            // The checked content exception is rethrown unchecked as IllegalArgumentException, so
            // callers of these handlers see a runtime exception for bad content.
            throw new IllegalArgumentException(e);
        }

        return NotifyLogicStateEnum.NOTIFIED;
    }

    @Nullable
    public NotifyLogicStateEnum restoreToast(boolean afterLanding) throws NotifyGcmMessage.IllegalContentException {
        // With notify_keep_toast off, a restore ends the push instead of showing the toast again.
        if (!apiSettings.get().isFeatureEnabled("notify_keep_toast")) {
            Logger.logDebug(TAG, "Toast restore is disabled (drop notification)");
            return NotifyLogicStateEnum.COMPLETED;
        } else {
            Logger.logVerboseFormat(TAG, "Try restore toast notification (toast: %s)", afterLanding);
            // The restore event subtype is Activity after a landing and Toast otherwise.
            eventCollector.get().collectEvent("NotifyMessageRestoreStarted", afterLanding ? "Activity" : "Toast", collectProps(), logicData.message.getMetadataString(), getJobPriority());
            return buildToast();
        }
    }

    @Nullable
    public NotifyLogicStateEnum buildToast() {
        try {
            return showToast();
        } catch (Throwable t) {
            Logger.logErrorFormat(TAG, t, "Error while build toast %s", logicData.getKey());
            eventCollector.get().collectEvent("NotifyMessageErrorType", "ToastBuildError", collectProps(), logicData.message.getMetadataString(), getJobPriority());
            return NotifyLogicStateEnum.COMPLETED;
        }
    }

    public boolean isContentReady() throws NotifyGcmMessage.IllegalContentException {
        // downloadBatch is called first in every case. Content counts as ready when it returns
        // null (which PreShowState logs as all files already downloaded) or when
        // ignoreContentDownload is set.
        return imageLoader.downloadBatch(getImageUrls()) == null || pushData.ignoreContentDownload;
    }

    public final NotifyLogicStateEnum openLanding() throws NotifyGcmMessage.IllegalContentException {
        final NotifyGcmMessage.Notification notification = logicData.message.getNotification();
        final NotifyGcmMessage.Notification.Toast toast = notification.getToast();
        final Map<String, NotifyGcmMessage.Notification.Landing> landings = notification.getLandings();
        final NotifyGcmMessage.Notification.Landing landing = NotifyGcmMessage.Notification.getLanding(toast.landing, landings);
        // validates the landing id
        NotifyGcmMessage.requireString(toast.landing, "Landing");
        // The next state comes from the inherited handleLanding. The toast's open actions run only
        // when that state differs from the current one: for example, a move from NOTIFIED to
        // LANDED runs them, while staying in NOTIFIED does not.
        final NotifyLogicStateEnum handleNext = handleLanding(landing);
        if (handleNext != logicData.getState()) {
            // A null action array is swapped for EMPTY_ACTIONS, so handleActions is not passed
            // null here.
            final NotifyGcmMessage.Notification.Action[] openActions = toast.open_actions != null ? toast.open_actions : NotifyGcmMessage.EMPTY_ACTIONS;
            handleActions(openActions);
        }

        return handleNext;
    }

    public final NotifyLogicStateEnum handleButton(@NonNull Bundle bundle) throws NotifyGcmMessage.IllegalContentException {
        final NotifyGcmMessage.Notification notification = logicData.message.getNotification();
        final NotifyGcmMessage.Notification.Toast toast = notification.getToast();
        // A missing button_index reads as -1 and fails the range check. With two buttons, index 2
        // also fails, and the push stays in its current state.
        final int buttonIndex = bundle.getInt("button_index", -1);
        if (buttonIndex >= 0 && buttonIndex < toast.getButtonsOrEmpty().length) {
            final NotifyGcmMessage.Notification.Button button = toast.getButtonsOrEmpty()[buttonIndex];
            final Map<String, NotifyGcmMessage.Notification.Landing> landings = notification.getLandings();
            final NotifyGcmMessage.Notification.Landing landing = NotifyGcmMessage.Notification.getLanding(button.landing, landings);
            // validates the landing id
            NotifyGcmMessage.requireString(button.landing, "Landing");
            final NotifyLogicStateEnum handleNext = handleLanding(landing);
            // As with opening, the button's actions run only when its landing moves the push to
            // another state.
            if (handleNext != logicData.getState()) {
                final NotifyGcmMessage.Notification.Action[] actions = button.actions != null ? button.actions : NotifyGcmMessage.EMPTY_ACTIONS;
                handleActions(actions);
            }

            return handleNext;
        } else {
            return logicData.getState();
        }
    }

    public final void dismiss() throws NotifyGcmMessage.IllegalContentException {
        // The dismiss is recorded before the dismiss actions run; a null action list runs nothing.
        eventCollector.get().collectEvent("NotifyMessageDismissed", "Toast", collectProps(), logicData.message.getMetadataString(), getJobPriority());
        final NotifyGcmMessage.Notification.Action[] actions = logicData.message.getNotification().getToast().dismiss_actions;
        final NotifyGcmMessage.Notification.Action[] dismissActions = actions != null ? actions : NotifyGcmMessage.EMPTY_ACTIONS;
        handleActions(dismissActions);
    }

    @Nullable
    public final NotifyLogicStateEnum showToast() throws NotifyGcmMessage.IllegalContentException {
        // When content is not ready, all app-state checks are skipped and control goes to the
        // restore-or-fail branch at the end.
        if (isContentReady()) {
            final AppSession session = sessionProvider.getSession();
            final NotifyGcmMessage.Notification notification = logicData.message.getNotification();
            // A message with no required application state is rejected as illegal content, which
            // buildToast turns into a ToastBuildError.
            if (notification.required_application_state == null) {
                throw new NotifyGcmMessage.IllegalContentException("required_application_state (AppStateCondition) cannot be null!");
            } else {
                Logger.logVerboseFormat(TAG, "App state is foreground: %s, required state: %s", session.foreground, notification.required_application_state);
                // null means the app state matches and the state time still has to be checked
                Availability availability;
                // A mismatch between the session's foreground flag and the required state fails at
                // once. ANY passes with no time check, and any other value counts as UNKNOWN and
                // is rejected.
                switch (notification.required_application_state) {
                    case FOREGROUND:
                        if (session.foreground) {
                            availability = null;
                        } else {
                            availability = Availability.REQUIRED_FOREGROUND;
                        }
                        break;
                    case BACKGROUND:
                        if (session.foreground) {
                            availability = Availability.REQUIRED_BACKGROUND;
                        } else {
                            availability = null;
                        }
                        break;
                    case ANY:
                        availability = Availability.OK;
                        break;
                    default:
                        availability = Availability.UNKNOWN;
                        break;
                }

                if (availability == null) {
                    final Long pushTime = notification.min_application_state_time;
                    Logger.logVerboseFormat(TAG, "App state time: %d, required state time: %d", session.getDuration(), pushTime);
                    // The session must have lasted strictly longer than
                    // min_application_state_time. For example, with FOREGROUND required, the app
                    // in the foreground, a minimum of 5000 and a duration of 3000, the result is
                    // FOREGROUND_TIME_INVALID; a duration of exactly 5000 also fails. A null
                    // minimum passes.
                    if (pushTime != null && session.getDuration() <= pushTime) {
                        if (notification.required_application_state == NotifyGcmMessage.ApplicationState.BACKGROUND) {
                            availability = Availability.BACKGROUND_TIME_INVALID;
                        } else {
                            availability = Availability.FOREGROUND_TIME_INVALID;
                        }
                    } else {
                        availability = Availability.OK;
                    }
                }

                if (availability != Availability.OK) {
                    // The availability's name becomes the rejection event's subtype, and the push
                    // ends.
                    eventCollector.get().collectEvent("NotifyMessageRejected", availability.toString(), collectProps(), logicData.message.getMetadataString(), getJobPriority());
                    return NotifyLogicStateEnum.COMPLETED;
                }

                // The flag passed to the notification is true when both the TTL and the show time
                // have expired, or when this push was shown before. notifiedOnce is set only after
                // the show, so the first display passes false unless both have expired.
                final boolean notifyWithActivity = restrictions.isTtlExpired() && restrictions.isShowExpired();
                notificationManager.get().show(new ContentNotification(context, imageLoader, logicData.message, notifyWithActivity || pushData.notifiedOnce));
                pushData.notifiedOnce = true;
                // A null result tells the caller the toast is up; each resolveNextState maps it to
                // the state to stay in.
                return null;
            }
        } else {
            Logger.logDebugFormat(TAG, "No content found to restore notification %s", logicData.getKey());
            // With notify_restore_content on, the push goes back to INITIAL, which chooses again
            // between PRE_SHOW and WAITING_FOR_CONTENT. Otherwise the missing content is recorded
            // as a cache error and the push ends.
            if (apiSettings.get().isFeatureEnabled("notify_restore_content")) {
                eventCollector.get().collectEvent("NotifyMessageRestoreStarted", "Content", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                return NotifyLogicStateEnum.INITIAL;
            } else {
                eventCollector.get().collectEvent("NotifyMessageErrorType", "ContentCacheError", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                return NotifyLogicStateEnum.COMPLETED;
            }
        }
    }
}
