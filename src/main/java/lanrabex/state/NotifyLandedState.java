/*
 * Handles user interaction with a notification landing that is already shown: button taps, URL
 * clicks, opens, dismissals, hiding, render failures and data requests. Branches that name an
 * activity look it up by activity_id in the map from getLandings and run its configured actions
 * through handleActions from NotifyUiState. They may also open a further landing via handleLanding
 * or openMainActivity. Subclasses supply the landings and the onBeforeHandle hook, which runs
 * before the button, URL, open and dismiss branches read their bundle. Open, data-request and
 * unknown messages return null, a button returns whatever handleLanding picks, and the other
 * branches return COMPLETED.
 */
package lanrabex.state;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.EventsStorage;
import lanrabex.cache.NotifyGcmListener;
import lanrabex.request.RequestFactory;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;

public abstract class NotifyLandedState extends NotifyUiState {

    /**
     * The same Lazy is also passed up as NotifyUiState.eventCollector; it is only resolved with
     * get() when an event is recorded.
     */
    public final Lazy<EventsStorage> eventCollectorLazy;
    public final Context appContext;

    public NotifyLandedState(@NonNull NotifyLogicStateEnum stateEnum,
                             @NonNull NotifyLogicData logicData,
                             @NonNull Lazy<MessageDispatcher> messageDispatcherLazy,
                             @NonNull Lazy<EventsStorage> eventCollectorLazy,
                             @NonNull RequestExecutor requestManager,
                             @NonNull RequestFactory callbackFactory,
                             @NonNull Context appContext,
                             @NonNull Lazy<NotifyApiSettings> apiSettingsLazy,
                             @NonNull Lazy<NetworkManager> networkManagerLazy) {
        super(stateEnum, logicData, messageDispatcherLazy, eventCollectorLazy, requestManager, callbackFactory, appContext, apiSettingsLazy, networkManagerLazy);
        this.eventCollectorLazy = eventCollectorLazy;
        this.appContext = appContext;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType type, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        Logger.logVerboseFormat("NotifyCommonStateLanded", "handle msg %s (data = %s)", type, message);

        switch(type) {
            // The bundle carries activity_id and button_index; a missing or empty id, an unknown
            // id, or a landing that is not ACTIVITY all fall through to null.
            case NOTIFY_MANAGER_BUTTON_ACTION: {
                final Bundle data = MessageHelper.getArg(message);
                onBeforeHandle();
                final String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    Map<String, NotifyGcmMessage.Notification.Landing> landings = getLandings();
                    NotifyGcmMessage.Notification.Landing landing = landings.get(activityId);

                    if (landing != null && landing.getLandingType() == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                        NotifyGcmMessage.Notification.Landing.Activity act = landing.getActivity();
                        // The -1 default makes a missing index fail the range check; for example,
                        // index 2 on an activity with two buttons also returns null.
                        int buttonIndex = data.getInt("button_index", -1);
                        if (buttonIndex >= 0 && buttonIndex < act.getButtonsOrEmpty().length) {
                            final NotifyGcmMessage.Notification.Button button = act.getButtonsOrEmpty()[buttonIndex];
                            final NotifyGcmMessage.Notification.Landing targetLanding = NotifyGcmMessage.Notification.getLanding(button.landing, getLandings());
                            final NotifyGcmMessage.Notification.Action[] actions = button.actions != null ? button.actions : NotifyGcmMessage.EMPTY_ACTIONS;
                            NotifyGcmMessage.requireString(button.landing, "Landing");
                            // Actions run only after handleLanding returns, so an exception while
                            // opening the target landing skips them.
                            final NotifyLogicStateEnum nextState = handleLanding(targetLanding);
                            if (nextState != null) {
                                handleActions(actions);
                            }
                            return nextState;
                        }
                    }
                }
                return null;
            }

            case NOTIFY_MANAGER_URL_CLICK_ACTION: {
                // Arguments are positional: slot 0 holds a bundle and slot 1 the URL string.
                Bundle data = MessageHelper.getArg(message, 0);
                String url = MessageHelper.getArg(message, 1);
                onBeforeHandle();

                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
                    // context that is not an Activity, such as the application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    appContext.startActivity(intent);
                    eventCollectorLazy.get().collectEvent("NotifyMessageContentUrlClicked", url, collectProps(), logicData.message.getMetadataString(), getJobPriority());
                } catch (Throwable e) {
                    Logger.logError("NotifyCommonStateLanded", "Failed to open web link", e);
                    eventCollectorLazy.get().collectEvent("NotifyMessageContentUrlError", url, collectProps(), logicData.message.getMetadataString(), getJobPriority());
                }

                return NotifyLogicStateEnum.COMPLETED;
            }

            case NOTIFY_MANAGER_OPEN_ACTION: {
                Bundle data = MessageHelper.getArg(message);
                onBeforeHandle();

                final String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    Map<String, NotifyGcmMessage.Notification.Landing> landings = getLandings();
                    NotifyGcmMessage.Notification.Landing landing = landings.get(activityId);

                    if (landing != null && landing.getLandingType() == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                        NotifyGcmMessage.Notification.Landing.Activity act = landing.getActivity();
                        // Null open_actions become the empty array, so nothing runs; returning
                        // null leaves the state unchanged.
                        NotifyGcmMessage.Notification.Action[] actions = act.open_actions != null ? act.open_actions : NotifyGcmMessage.EMPTY_ACTIONS;
                        handleActions(actions);
                    }
                }
                return null;
            }

            case NOTIFY_MANAGER_LANDING_CLOSED: {
                // Delegates to the public handleLandingHidden, which a subclass may override.
                return handleLandingHidden();
            }

            case NOTIFY_MANAGER_LANDING_RENDER_FAILED: {
                // Recorded as an error event without calling onBeforeHandle.
                eventCollectorLazy.get().collectEvent("NotifyMessageErrorType", "LandingRenderError", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                return NotifyLogicStateEnum.COMPLETED;
            }

            case NOTIFY_MANAGER_DISMISS_ACTION: {
                Bundle data = MessageHelper.getArg(message);
                onBeforeHandle();
                final String activityId = data.getString("activity_id");
                if (!TextUtils.isEmpty(activityId)) {
                    Map<String, NotifyGcmMessage.Notification.Landing> landings = getLandings();
                    NotifyGcmMessage.Notification.Landing landing = landings.get(activityId);

                    if (landing != null && landing.getLandingType() == NotifyGcmMessage.Notification.Landing.LandingType.ACTIVITY) {
                        final NotifyGcmMessage.Notification.Landing.Activity act = landing.getActivity();
                        // Records the dismissal before running dismiss_actions, then resolves
                        // dismiss_landing; only an OPEN_MAIN type launches anything, and every
                        // other type is ignored.
                        eventCollectorLazy.get().collectEvent("NotifyMessageDismissed", "ActivityClose", collectProps(), logicData.message.getMetadataString(), getJobPriority());
                        handleActions(act.dismiss_actions != null ? act.dismiss_actions : NotifyGcmMessage.EMPTY_ACTIONS);
                        final NotifyGcmMessage.Notification.Landing actLanding = NotifyGcmMessage.Notification.getLanding(act.dismiss_landing, getLandings());
                        final NotifyGcmMessage.Notification.Landing.LandingType dismissType = actLanding.getLandingType();
                        if (dismissType == NotifyGcmMessage.Notification.Landing.LandingType.OPEN_MAIN) {
                            openMainActivity();
                        }
                    }
                }
                // COMPLETED is returned even when the id is empty or does not name an ACTIVITY
                // landing, so any dismiss message ends the notification.
                return NotifyLogicStateEnum.COMPLETED;
            }
            case NOTIFY_MANAGER_REQUEST_DATA: {
                // Slot 1 holds a listener that is handed the raw notification message; no state
                // change follows.
                NotifyGcmListener listener = MessageHelper.getArg(message, 1);
                listener.onReceive(logicData.message);

                return null;
            }
            default:
                return null;
        }
    }

    /**
     * Records the hide as an ActivityHide dismissal and always completes.
     */
    @NonNull
    public NotifyLogicStateEnum handleLandingHidden() {
        eventCollectorLazy.get().collectEvent("NotifyMessageDismissed", "ActivityHide", collectProps(), logicData.message.getMetadataString(), getJobPriority());
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Hook called at the start of the button, URL, open and dismiss branches, after the bundle is
     * fetched and before it is read.
     */
    public abstract void onBeforeHandle();

    /**
     * Maps activity ids, as sent in activity_id, to landings; it is called again for each button,
     * open or dismiss message.
     */
    public abstract Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException;
}
