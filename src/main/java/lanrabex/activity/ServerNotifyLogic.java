/*
 * Runs the shared notify state machine with state objects produced by an InAppLogicStateFactory,
 * made from the component that also injects the base class.
 */
package lanrabex.activity;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

import lanrabex.factory.InAppLogicStateFactory;

public class ServerNotifyLogic extends BaseNotifyLogic {
    public ServerNotifyLogic(@NonNull NotifyLogicData data, @NonNull NotifyApiComponent component) {
        super(new InAppLogicStateFactory(component), data, component);
    }
}
