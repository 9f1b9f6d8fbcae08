/*
 * Contract for turning a state enum value plus stored logic data into a new NotifyLogicState. Each
 * factory shown throws IllegalArgumentException for values it doesn't support.
 */
package lanrabex.factory;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.state.NotifyLogicState;
import ru.pelraro.lanrabex.logic.state.NotifyLogicStateEnum;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

public interface LogicStateFactory {
    @NonNull
    NotifyLogicState getLogicStateFromName(@NonNull NotifyLogicStateEnum type, @NonNull NotifyLogicData data)
            throws NotifyGcmMessage.IllegalContentException;
}
