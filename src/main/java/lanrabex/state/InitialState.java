/*
 * Starting state of the notification logic; it holds no data of its own and always advances to
 * waiting for content and event.
 */
package lanrabex.state;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageType;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public class InitialState extends NotifyLogicState {

    public InitialState(NotifyLogicData logicData,
                        Lazy<MessageDispatcher> dispatcher,
                        Lazy<NotifyApiSettings> settings,
                        Lazy<NetworkManager> network) {
        super(NotifyLogicStateEnum.INITIAL, logicData, dispatcher, settings, network);
    }

    /**
     * Ignores prevState, so entering this state moves straight on to waiting.
     */
    @Override
    @NonNull
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) {
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }

    /**
     * Every message type and content gives the same waiting result, so no message can keep the
     * logic in this state.
     */
    @Override
    @Nullable
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType type,
                                              @NonNull Message message) {
        return NotifyLogicStateEnum.WAITING_FOR_CONTENT_AND_EVENT;
    }
}
