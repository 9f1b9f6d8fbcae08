/*
 * Decides where a push goes from its INITIAL state, and acts on no bus messages there. When the
 * state resolves, it first asks its PushStateBase helper whether the push's TTL has run out, and
 * if so it ends the push as COMPLETED. Otherwise the notify_restrict_background_optimization
 * feature flag picks between PRE_SHOW and WAITING_FOR_CONTENT. The helper is built over the same
 * logic data and settings as the state, and it is given this state.
 */
package lanrabex.pushstate;

import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageType;
import lanrabex.component.EventsStorage;
import lanrabex.notification.NotificationDisplayer;
import lanrabex.push.PushStateBase;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;
import ru.pelraro.notify.core.api.NetworkManager;

public class InitialState extends NotifyLogicState {

    /**
     * Built once per state over the shared logic data; resolveNextState uses it for the TTL check.
     */
    public final PushStateBase pushState;

    public InitialState(@NonNull NotifyLogicData logicData,
                        @NonNull Lazy<MessageDispatcher> messageDispatcherLazy,
                        @NonNull Lazy<NotifyApiSettings> apiSettings,
                        @NonNull Lazy<EventsStorage> eventCollector,
                        @NonNull Lazy<NotificationDisplayer> notificationManager,
                        @NonNull Lazy<NetworkManager> networkManager) {
        super(NotifyLogicStateEnum.INITIAL, logicData, messageDispatcherLazy, apiSettings, networkManager);
        pushState = new PushStateBase(logicData,
                                      apiSettings,
                                      eventCollector,
                                      notificationManager,
                                      this);
    }

    @NonNull
    @Override
    public NotifyLogicStateEnum resolveNextState(@Nullable NotifyLogicStateEnum prevState) throws NotifyGcmMessage.IllegalContentException {
        final NotifyLogicStateEnum nextState;
        // The TTL is checked before the feature flag, so an expired push goes to COMPLETED
        // whatever the flag says.
        if (pushState.handleTtlExpired()) {
            nextState = NotifyLogicStateEnum.COMPLETED;
        } else if (apiSettings.get().isFeatureEnabled("notify_restrict_background_optimization")) {
            nextState = NotifyLogicStateEnum.PRE_SHOW;
        } else {
            nextState = NotifyLogicStateEnum.WAITING_FOR_CONTENT;
        }

        return nextState;
    }

    @Nullable
    @Override
    public NotifyLogicStateEnum handleMessage(@NonNull MessageType messageType, @NonNull Message message) throws NotifyGcmMessage.IllegalContentException {
        // Yields null for every message type, so no message is acted on in this state.
        return null;
    }
}
