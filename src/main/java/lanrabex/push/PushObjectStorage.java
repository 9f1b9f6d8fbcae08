/*
 * Configures a BannerStorage for NotifyPushLogicData by overriding its hooks with fixed storage
 * and version keys, version 4 from VERSION, a seven-day maximum age and the data class.
 */
package lanrabex.push;

import androidx.annotation.NonNull;

import lanrabex.device.BannerStorage;
import lanrabex.device.StorageConfig;

import ru.pelraro.lanrabex.logic.storage.push.NotifyPushLogicData;

public class PushObjectStorage extends BannerStorage<NotifyPushLogicData> {

    public static final Integer VERSION = 4;

    public PushObjectStorage(@NonNull StorageConfig settingsProvider) {
        super(settingsProvider);
    }

    @NonNull
    @Override
    public String getStorageKey() {
        return "notify_objects";
    }

    @NonNull
    @Override
    public String getVersionKey() {
        return "notify_objects_version";
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public long getMaxAge() {
        // 604800 seconds times 1000L gives 604800000 ms; the multiplication by 1000L is done in
        // long arithmetic.
        return 7 * 24 * 60 * 60 * 1000L;
    }

    @NonNull
    @Override
    public Class<NotifyPushLogicData> getDataClass() {
        return NotifyPushLogicData.class;
    }
}
