/*
 * Ties the shared notify state machine to a BannerLogicStateFactory built from the same component,
 * so every state object this logic switches to comes from it.
 */
package lanrabex.activity;

import androidx.annotation.NonNull;

import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.logic.storage.NotifyLogicData;

import lanrabex.factory.BannerLogicStateFactory;

public class DefaultNotifyLogic extends BaseNotifyLogic {
    public DefaultNotifyLogic(@NonNull NotifyLogicData data, @NonNull NotifyApiComponent component) {
        super(new BannerLogicStateFactory(component), data, component);
    }
}
