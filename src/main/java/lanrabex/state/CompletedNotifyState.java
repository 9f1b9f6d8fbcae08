/*
 * Terminal state of the notification logic, registered as COMPLETED with the shared logic data and
 * the lazily resolved dispatcher, settings and network dependencies. Both transition hooks return
 * COMPLETED unconditionally and touch no state, so any message arriving here is absorbed.
 */
package lanrabex.state;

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

public class CompletedNotifyState extends NotifyLogicState {

    public CompletedNotifyState(@NonNull NotifyLogicData logicData,
                                @NonNull Lazy<MessageDispatcher> messageDispatcherLazy,
                                @NonNull Lazy<NotifyApiSettings> apiSettingsLazy,
                                @NonNull Lazy<NetworkManager> networkManagerLazy) {
        super(NotifyLogicStateEnum.COMPLETED, logicData, messageDispatcherLazy, apiSettingsLazy, networkManagerLazy);
    }

    /**
     * The previous state is ignored whether it is null or not; resolving from here always yields
     * COMPLETED.
     */
    @NonNull
    @Override
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum previous) throws NotifyGcmMessage.IllegalContentException {
        return NotifyLogicStateEnum.COMPLETED;
    }

    /**
     * Every message type is answered with COMPLETED and no side effects, unlike states that return
     * null for messages they ignore.
     */
    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType type, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        return NotifyLogicStateEnum.COMPLETED;
    }
}
