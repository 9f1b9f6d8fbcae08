/*
 * Runs the LANDED state, in which the push's landing page is open as an activity. When it resolves
 * after another state, it looks up the landing named by the toast. It then starts
 * NewImageAndTextActivity with the message serialized to JSON and records an opened event, or it
 * ends the push if the landing is missing or the start fails. Messages go to the base handler
 * first, and any message that handler leaves unhandled keeps the push in LANDED. When the landing
 * is hidden, a feature flag decides between going back to NOTIFIED and ending the push with a
 * dismiss event.
 */
package lanrabex.pushstate;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageType;
import lanrabex.component.EventsStorage;
import lanrabex.request.RequestFactory;
import lanrabex.session.Logger;
import lanrabex.state.NotifyLandedState;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.utils.json.JsonHelper;

public class LandedState extends NotifyLandedState {

    private static final String TAG = "NotifyPushStateLanded";

    public final Context context;
    /**
     * The same lazy events storage given to the base class, kept here for recording landing and
     * dismiss events.
     */
    public final Lazy<EventsStorage> eventCollector;

    public LandedState(@NonNull NotifyLogicData logicData,
                       @NonNull Lazy<MessageDispatcher> messageDispatcherLazy,
                       @NonNull Lazy<EventsStorage> eventsStorage,
                       @NonNull RequestExecutor requestExecutor,
                       @NonNull RequestFactory requestFactory,
                       @NonNull Context context,
                       @NonNull Lazy<NotifyApiSettings> apiSettings,
                       @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.LANDED, logicData, messageDispatcherLazy,
              eventsStorage, requestExecutor, requestFactory, context, apiSettings, networkManager);
        this.context = context;
        eventCollector = eventsStorage;
    }

    @Override
    public void onBeforeHandle() {
    }

    /**
     * Landings come straight from the stored message's notification, keyed by landing id;
     * resolveNextState looks up the toast's landing in this map.
     */
    @Override
    public Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
        return logicData.message.getNotification().getLandings();
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType messageType, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        // A non-null result from the base handler wins; any message it leaves unhandled keeps the
        // push in LANDED.
        final NotifyLogicStateEnum handleResult = super.handleMessage(messageType, message);
        if (handleResult != null) {
            return handleResult;
        }

        return NotifyLogicStateEnum.LANDED;
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        NotifyLogicStateEnum nextState;
        // With no previous state, the activity is not started and the push goes to NOTIFIED
        // instead.
        if (prevState == null) {
            nextState = NotifyLogicStateEnum.NOTIFIED;
        } else {
            // The toast's landing id is passed through requireString before the lookup; an id that
            // is not in the landings map ends the push as COMPLETED.
            final String landingId = NotifyGcmMessage.requireString(logicData.message.getNotification().getToast().landing, "Landing");
            final NotifyGcmMessage.Notification.Landing landing = getLandings().get(landingId);
            if (landing == null) {
                nextState = NotifyLogicStateEnum.COMPLETED;
            } else {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                    // activity, and FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward
                    // with the activities above it removed. The whole message is passed as JSON,
                    // together with its id and the landing id.
                    final Intent intent = new Intent(context, NewImageAndTextActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("notification_id", logicData.message.getMessageId())
                            .putExtra("activity_id", landingId)
                            .putExtra("message_json", JsonHelper.toJson(logicData.message));
                    context.startActivity(intent);
                    eventCollector.get().collectEvent("NotifyMessageLandingOpened", landing.getLandingType(), null, logicData.message.getMetadataString(), getJobPriority());
                    nextState = NotifyLogicStateEnum.LANDED;
                } catch (Throwable t) {
                    Logger.logError(TAG, "Failed to start activity", t);
                    eventCollector.get().collectEvent("NotifyMessageErrorType", "ActivityError", null, logicData.message.getMetadataString(), getJobPriority());
                    nextState = NotifyLogicStateEnum.COMPLETED;
                }
            }
        }

        return nextState;
    }

    @Override
    public NotifyLogicStateEnum handleLandingHidden() {
        final NotifyLogicStateEnum nextState;
        // With notify_keep_activity on, the push returns to NOTIFIED. There, resolveNextState sees
        // LANDED as the previous state and restores the toast. Otherwise the push is recorded as
        // dismissed and ends.
        if (apiSettings.get().isFeatureEnabled("notify_keep_activity")) {
            nextState = NotifyLogicStateEnum.NOTIFIED;
        } else {
            eventCollector.get().collectEvent("NotifyMessageDismissed", "ActivityHide", null,
                                              logicData.message.getMetadataString(), getJobPriority());
            nextState = NotifyLogicStateEnum.COMPLETED;
        }

        return nextState;
    }
}
