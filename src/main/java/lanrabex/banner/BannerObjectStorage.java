/*
 * Configures a BannerStorage for NotifyBannerLogicData by overriding its hooks with fixed storage
 * and version keys, version 1 from VERSION, a seven-day maximum age and the data class.
 */
package lanrabex.banner;

import androidx.annotation.NonNull;

import lanrabex.device.BannerStorage;
import lanrabex.device.StorageConfig;

import ru.pelraro.lanrabex.logic.storage.banner.NotifyBannerLogicData;

public class BannerObjectStorage extends BannerStorage<NotifyBannerLogicData> {

    public static final Integer VERSION = 1;

    public BannerObjectStorage(@NonNull StorageConfig settingsProvider) {
        super(settingsProvider);
    }

    @NonNull
    @Override
    public String getStorageKey() {
        return "notify_banner_objects";
    }

    @NonNull
    @Override
    public String getVersionKey() {
        return "notify_banner_objects_version";
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public long getMaxAge() {
        // Seven days in milliseconds: 7*24*60*60 is 604800 seconds in int arithmetic, and the long
        // literal 1000L makes the result 604800000.
        return 7 * 24 * 60 * 60 * 1000L;
    }

    @NonNull
    @Override
    public Class<NotifyBannerLogicData> getDataClass() {
        return NotifyBannerLogicData.class;
    }
}
