/*
 * Entry state of the in-app message state machine, registered as INITIAL. Whatever the previous
 * state or incoming bus message, it points the machine straight to WAITING_FOR_CONTENT_AND_EVENT.
 * It keeps no state of its own beyond what it hands to the parent constructor.
 */
package lanrabex.inapp.state;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageType;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public class InitialInAppState extends NotifyLogicState {

	public InitialInAppState(NotifyLogicData logicData,
	                         Lazy<MessageDispatcher> eventBus,
	                         Lazy<NotifyApiSettings> apiSettingsProvider,
	                         Lazy<NetworkManager> networkManager) {
		super(NotifyLogicStateEnum.INITIAL, logicData, eventBus, apiSettingsProvider, networkManager);
	}

	@NonNull
	@Override
	public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum previousState) throws NotifyGcmMessage.IllegalContentException {
		return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
	}

	@Nullable
	@Override
	public NotifyLogicStateEnum handleMessage(@NonNull MessageType type, @NonNull Message msg) {
		// Any message type moves the machine on, including types unrelated to this message,
		// because the arguments are never inspected.
		return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
	}
}
