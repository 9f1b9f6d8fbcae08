/*
 * State in which an in-app message is shown. If the app session is in the foreground, it opens
 * NewImageAndTextActivity for the landing named in the in-app payload and records an opened event;
 * otherwise it sends the machine back to waiting. Landings are read from the in-app part of the
 * message. Bus messages go to the parent landed state, and a COMPLETED result from it is
 * redirected to WAITING_FOR_CONTENT_AND_EVENT instead of ending the message.
 */
package lanrabex.inapp.state;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Map;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageType;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.state.NotifyLandedState;
import lanrabex.request.RequestFactory;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestExecutor;
import ru.pelraro.notify.core.utils.json.JsonHelper;

public class LandedInAppState extends NotifyLandedState {

	public final Context launchContext;
	public final Lazy<AppSessionProvider> sessionProvider;
	public final Lazy<EventsStorage> eventsStorage;

	public LandedInAppState(NotifyLogicData logicData,
	                        Context context,
	                        Lazy<MessageDispatcher> eventBus,
	                        Lazy<AppSessionProvider> sessionProvider,
	                        Lazy<EventsStorage> eventCollector,
	                        RequestExecutor requestExecutor,
	                        RequestFactory requestFactory,
	                        Lazy<NotifyApiSettings> apiSettingsProvider,
	                        Lazy<NetworkManager> networkManager) {
		super(NotifyLogicStateEnum.LANDED, logicData, eventBus, eventCollector, requestExecutor, requestFactory, context,
				apiSettingsProvider, networkManager);
		this.launchContext = context;
		this.sessionProvider = sessionProvider;
		this.eventsStorage = eventCollector;
	}

	/**
	 * Overridden with an empty body, so no pre-handle work runs in this state.
	 */
	@Override
	public void onBeforeHandle() {
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Map<String, NotifyGcmMessage.Notification.Landing> getLandings() throws NotifyGcmMessage.IllegalContentException {
		return logicData.message.getInApp().getLandings();
	}

	@NonNull
	@Override
	public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
		// A background session returns to waiting without looking up the landing, so nothing is
		// shown until a later foreground check.
		boolean sessionIsOpened = this.sessionProvider.get().getSession().foreground;
		if (!sessionIsOpened) {
			return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
		}

		// The landing key must be present in the payload; it selects the landing and is also
		// passed to the activity as activity_id.
		String activityId = NotifyGcmMessage.requireString(logicData.message.getInApp().inapp_landing, "InAppLanding");
		@SuppressWarnings("rawtypes")
		NotifyGcmMessage.Notification.Landing landing = logicData.message.getInApp().getLandings().get(activityId);
		// An unknown landing key ends the message as COMPLETED without showing anything.
		if (landing == null) {
			return NotifyLogicStateEnum.COMPLETED;
		}

		try {
			Intent launchIntent = new Intent(this.launchContext, NewImageAndTextActivity.class);
			// NEW_TASK is needed because launchContext need not be an Activity; CLEAR_TOP reuses
			// an existing instance of the activity on the stack instead of stacking another.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.putExtra("notification_id", this.logicData.getKey());
			launchIntent.putExtra("activity_id", activityId);
			// The whole message is serialized to JSON, so the activity can rebuild it from the
			// extras alone.
			launchIntent.putExtra("message_json", JsonHelper.toJson(this.logicData.message));
			this.launchContext.startActivity(launchIntent);
			this.eventsStorage.get().collectEvent("NotifyMessageLandingOpened", landing.getLandingType(), this.collectProps(),
					this.logicData.message.getMetadataString(), this.getJobPriority());
		} catch (Throwable error) {
			Logger.logError("NotifyInAppStateLanded", "Failed to start activity", error);
			this.eventsStorage.get().collectEvent("NotifyMessageErrorType", "ActivityError", this.collectProps(),
					this.logicData.message.getMetadataString(), this.getJobPriority());
			return NotifyLogicStateEnum.COMPLETED;
		}

		// After a successful launch the state stays LANDED and waits for bus messages, which
		// handleMessage routes.
		return NotifyLogicStateEnum.LANDED;
	}

	@Nullable
	@Override
	public NotifyLogicStateEnum handleMessage(@NonNull MessageType type, @NonNull Message msg) throws NotifyGcmMessage.IllegalContentException {
		// The parent decides on the message; COMPLETED is mapped to waiting and a null result
		// keeps LANDED, so this override never returns null.
		NotifyLogicStateEnum landedNextState = super.handleMessage(type, msg);
		if (landedNextState == NotifyLogicStateEnum.COMPLETED) {
			return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
		}

		return landedNextState != null ? landedNextState : NotifyLogicStateEnum.LANDED;
	}
}
