/*
 * Configures a BannerStorage for NotifyInAppLogicData by overriding its hooks with fixed in-app
 * storage and version keys, version 2 from VERSION, a seven-day maximum age and the data class.
 */
package lanrabex.inapp;

import androidx.annotation.NonNull;

import lanrabex.device.BannerStorage;
import lanrabex.device.StorageConfig;

import ru.pelraro.lanrabex.logic.storage.inapp.NotifyInAppLogicData;

public class InAppObjectStorage extends BannerStorage<NotifyInAppLogicData> {

    public static final Integer VERSION = 2;

    public InAppObjectStorage(@NonNull StorageConfig settingsProvider) {
        super(settingsProvider);
    }

    @NonNull
    @Override
    public String getStorageKey() {
        return "notify_inapp_objects";
    }

    @NonNull
    @Override
    public String getVersionKey() {
        return "notify_inapp_objects_version";
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public long getMaxAge() {
        // The same seven-day span, 604800 seconds times 1000L, giving 604800000 milliseconds as a
        // long.
        return 7 * 24 * 60 * 60 * 1000L;
    }

    @NonNull
    @Override
    public Class<NotifyInAppLogicData> getDataClass() {
        return NotifyInAppLogicData.class;
    }
}
