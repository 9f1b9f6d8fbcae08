/*
 * Gathers the limits that gate showing one in-app, all read once from the message at construction:
 * the show-count window, the minimum gap between shows, the stored fire history and the lazily
 * fetched API settings.
 */
package ru.pelraro.lanrabex.logic.helpers;

import dagger.Lazy;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyFireHandlerData;
import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public class InAppFireConfig {

    public final Integer windowMillis;
    public final Integer delayMillis;
    public final NotifyFireHandlerData fireHandlerData;

    public final Lazy<NotifyApiSettings> apiSettingsLazy;

    public InAppFireConfig(NotifyInAppLogicData data, NotifyGcmMessage message, Lazy<NotifyApiSettings> apiSettingsLazy) throws NotifyGcmMessage.IllegalContentException {
        NotifyGcmMessage.InApp inAppData = message.getInApp();
        windowMillis = inAppData.getShowCountPeriod();
        delayMillis = inAppData.getMinShowTimeout();
        this.apiSettingsLazy = apiSettingsLazy;
        // A missing show-count limit becomes Integer.MAX_VALUE, so the count cap never binds in
        // practice.
        fireHandlerData = data.getOrCreateFireHandlerData((inAppData.getShowCountLimit() == null) ? Integer.MAX_VALUE : inAppData.getShowCountLimit());
    }

}
