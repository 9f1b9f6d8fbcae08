/*
 * Same state machine as its siblings, but its state objects are created by a PushLogicStateFactory
 * built from the injected component.
 */
package lanrabex.activity;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

import lanrabex.factory.PushLogicStateFactory;

public class LocalNotifyLogic extends BaseNotifyLogic {
    public LocalNotifyLogic(@NonNull NotifyLogicData data, @NonNull NotifyApiComponent component) {
        super(new PushLogicStateFactory(component), data, component);
    }

}
