/*
 * Waits until an in-app message can be shown: its images are downloaded, its trigger events have
 * fired, the app is in the foreground and the content belongs to the current session.
 * resolveNextState starts the events handler and the image batch download. handleMessage then
 * updates the download flag, the refresh session id and the handler data from bus messages, and it
 * re-checks every condition after each message. When all conditions hold, it records a show
 * timestamp, marks the last in-app show and moves to LANDED; when the content comes from an older
 * session, it asks for a refetch and keeps waiting.
 */
package lanrabex.inapp.state;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Arrays;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.component.AppSessionProvider;
import lanrabex.component.EventsStorage;
import lanrabex.core.HandlerProvider;
import lanrabex.image.ImageLoader;
import lanrabex.session.Logger;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.helpers.InAppFireConfig;
import ru.pelraro.lanrabex.logic.helpers.NotifyInAppEventsHandler;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public class WaitingInAppState extends NotifyLogicState {

	public final Lazy<AppSessionProvider> sessionLazy;
	public final ImageLoader downloader;
	/**
	 * Id of the pending image batch; only NOTIFY_DOWNLOAD_BATCH results that carry this id update
	 * allDownloaded.
	 */
	@Nullable
	public String batchSessionId;
	/**
	 * Stays false until the downloader reports nothing to fetch or the matching batch reports its
	 * result.
	 */
	public boolean allDownloaded;
	public final NotifyInAppEventsHandler eventsHandler;
	public final NotifyInAppLogicData inAppData;
	public final InAppFireConfig fireHandler;
	/**
	 * Session id captured when NOTIFY_INAPP_UPDATED arrives for this message, so content refreshed
	 * in the current session counts as fresh even when lastSessionId is older.
	 */
	@Nullable
	public String updatedSessionId;

	public WaitingInAppState(NotifyLogicData logicData,
	                         Lazy<MessageDispatcher> eventBus,
	                         HandlerProvider handlerProvider,
	                         Lazy<EventsStorage> eventCollector,
	                         Lazy<AppSessionProvider> sessionLazy,
	                         ImageLoader downloader,
	                         Lazy<NotifyApiSettings> apiSettingsProvider,
	                         Lazy<NetworkManager> networkManager) throws NotifyGcmMessage.IllegalContentException {
		super(NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT, logicData, eventBus, apiSettingsProvider, networkManager);
		this.batchSessionId = null;
		this.updatedSessionId = null;
		this.sessionLazy = sessionLazy;
		this.downloader = downloader;
		// The cast requires in-app logic data; any other subclass fails here with
		// ClassCastException.
		this.inAppData = (NotifyInAppLogicData) logicData;
		this.fireHandler = new InAppFireConfig(this.inAppData, logicData.getMessage(), apiSettingsProvider);
		this.eventsHandler = new NotifyInAppEventsHandler(this.inAppData, this, logicData.getMessage(), eventBus,
				handlerProvider, eventCollector, sessionLazy, this.fireHandler);
	}

	@NonNull
	@Override
	public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {

		Logger.logVerboseFormat("NotifyInAppStateWaiting", "Init for message %s", this.logicData.getKey());

		// Entering the state starts trigger-event listening, which is stopped only once all
		// conditions pass below.
		this.eventsHandler.startListening();
		String downloadSessionId = this.downloader.downloadBatch(getImageUrls());
		// A null id means every image is already present, so the download condition holds at once.
		if (downloadSessionId == null) {
			this.allDownloaded = true;
			Logger.logVerboseFormat("NotifyInAppStateWaiting", "All file already download for %s", this.logicData.getKey());
		} else {
			this.batchSessionId = downloadSessionId;
		}

		return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
	}

	@Nullable
	@Override
	public NotifyLogicStateEnum handleMessage(@NonNull MessageType type, @NonNull Message msg) throws NotifyGcmMessage.IllegalContentException {
		switch (type) {
			case NOTIFY_DOWNLOAD_BATCH: {
				String incomeSession = MessageHelper.getArg(msg, 0);
				Boolean result = MessageHelper.getArg(msg, 1);
				// Results for any other batch are ignored.
				if (!TextUtils.equals(incomeSession, this.batchSessionId)) {
					break;
				}

				// A failed batch sets allDownloaded to false, which keeps the state waiting.
				this.allDownloaded = result;
				Logger.logVerboseFormat("NotifyInAppStateWaiting", "Download content for %s is %s", this.logicData.getKey(), result);
				break;
			}
			case NOTIFY_INAPP_UPDATED: {
				String incomeId = MessageHelper.getArg(msg);
				if (TextUtils.equals(logicData.getKey(), incomeId)) {
					// Records the session in which this message was refreshed, for the reload
					// check below.
					this.updatedSessionId = sessionLazy.get().getSession().getId();
				}
				break;
			}
			case NOTIFY_INAPP_REMOVE: {
				String removedId = MessageHelper.getArg(msg);
				if (TextUtils.equals(this.logicData.getKey(), removedId)) {
					// Dropping both handler data objects and resetting the handler clears the
					// trigger progress for this message.
					this.inAppData.notifyEventsHandlerData = null;
					this.inAppData.notifyFireHandlerData = null;
					this.eventsHandler.reset();
				}
				break;
			}
			case NOTIFY_INAPP_LOGIC_EVENTS_HANDLER_FIRE: {
				String messageId = MessageHelper.getArg(msg);
				// Matched on the message id, not on the logic key used by the other cases.
				if (this.logicData.message.getMessageId().equals(messageId)) {
					Logger.logVerboseFormat("NotifyInAppStateWaiting", "All event for message %s handled! Events: %s", messageId, Arrays.toString(this.logicData.message.getInApp().getTriggerEvents().toArray()));
					postUpdateData();
				}
				break;
			}
			default:
				break;
		}

		Logger.logVerboseFormat("NotifyInAppStateWaiting", "Check complete inapp %s. AllDownload: %s", this.logicData.getKey(), this.allDownloaded);

		// Every message type, matched or not, reaches this condition check.
		boolean allConditionsPassed = false;
		NotifyLogicStateEnum nextState = NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
		boolean sessionIsOpened = this.sessionLazy.get().getSession().foreground;
		// Foreground state, trigger firing and download completion are all re-read on every
		// message.
		if (sessionIsOpened && this.eventsHandler.shouldFire() && this.allDownloaded) {
			String lastSessionId = this.inAppData.lastSessionId;
			boolean noCheckBeforeShowing = false;
			try {
				Boolean noCheck = this.inAppData.message.getInApp().no_check_before_showing;
				// A missing flag or unreadable in-app content counts as false, so the session
				// check applies.
				noCheckBeforeShowing = noCheck != null ? noCheck : false;
			} catch (NotifyGcmMessage.IllegalContentException e) {
				e.printStackTrace();
			}

			// The in-app has to be fetched again when it was loaded in another session
			boolean needReload;
			if (noCheckBeforeShowing) {
				Logger.logDebug("NotifyInAppStateWaiting", "Check before showing disabled!");
				needReload = false;
			} else if (lastSessionId == null) {
				Logger.logDebug("NotifyInAppStateWaiting", "SessionId is null");
				needReload = true;
			} else {
				String currentSessionId = this.sessionLazy.get().getSession().getId();
				Logger.logDebug("NotifyInAppStateWaiting",
						String.format("Current sessionId=%s, saved sessionId=%s, update sessionId=%s", currentSessionId, lastSessionId, this.updatedSessionId));
				String updatedId = this.updatedSessionId;
				// Example: lastSessionId A, current B and updatedSessionId B gives no reload
				// because the refresh happened in B; with updatedSessionId null or A, A differs
				// from B and a reload is requested; lastSessionId B with current B gives no
				// reload.
				needReload = updatedId != null && updatedId.equals(currentSessionId) ? false : !lastSessionId.equals(currentSessionId);
			}

			if (needReload) {
				Logger.logDebug("NotifyInAppStateWaiting", "Inapp loaded  not current session. Need reload inapp");
				// A reload request keeps the state waiting and leaves the events handler
				// listening.
				this.eventBus.get().post(MessageHelper.createMessage(MessageType.NOTIFY_INAPP_FETCH_DATA, (Object) null));
			} else {
				allConditionsPassed = true;
			}
		}

		if (allConditionsPassed) {
			Logger.logVerbose("NotifyInAppStateWaiting", "Landed!");
			// Listening stops here and the handler is reset further down, both before the switch
			// to LANDED.
			eventsHandler.stopListening();
			Logger.logVerbose("NotifyInAppFireHandler", "Handle on fire");
			NotifyFireHandlerData fireData = fireHandler.fireHandlerData;
			long currentTimeMillis = System.currentTimeMillis();
			// The timestamps act as a sliding window: with limit 3 and three stored, the oldest is
			// dropped before the new one is appended, while a limit of 0 lets the list grow
			// without bound.
			if (fireData.limit == 0 || fireData.timestamps.size() != fireData.limit) {
				fireData.timestamps.addLast(currentTimeMillis);
			} else {
				fireData.timestamps.removeFirst();
				fireData.timestamps.addLast(currentTimeMillis);
			}
			fireHandler.apiSettingsLazy.get().markLastShowInApp();
			eventsHandler.reset();
			nextState = NotifyLogicStateEnum.LANDED;
		}

		return nextState;
	}
}
