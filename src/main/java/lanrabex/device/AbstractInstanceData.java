/*
 * Supplies device and app facts to the rest of the library through the InstanceInfo interface,
 * leaving getId to subclasses. Most values are read from Android on first use and kept in volatile
 * fields, guarded by double-checked locking on this instance, so later calls skip the system
 * query. getStringProperty and getIntProperty map each PropertyKey to these getters or to direct
 * Build, TimeZone, Runtime and display-metrics reads. The advertising id goes through
 * fetchAdvertisingId, which falls back to the value kept in StorageConfig when the platform lookup
 * fails.
 */
package lanrabex.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.session.Logger;

import ru.pelraro.lanrabex.R;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.AppUtils;

public abstract class AbstractInstanceData implements InstanceInfo {
    public volatile Context context;
    public volatile File cacheFolder;
    /**
     * When set, fetchAdvertisingId returns null without asking the platform or reading storage,
     * but an id already cached in advertisingId is still returned by getAdvertisingId.
     */
    public final AtomicBoolean advertisingIdBlocked = new AtomicBoolean(false);
    public final String cacheFolderName;
    public final Lazy<StorageConfig> prefsLazy;
    /**
     * This and the cached fields below stay null until their getter succeeds; volatile lets the
     * unlocked first null check see a value written under the lock by another thread.
     */
    public volatile Integer memoryMb = null;

    public volatile String advertisingId = null;
    public volatile String serialId = null;
    public volatile Boolean tablet = null;
    public volatile String appVersion = null;

    public AbstractInstanceData(@NonNull final Context context, @NonNull Lazy<StorageConfig> prefsLazy, @NonNull String cacheFolderName) {
        this.context = context;
        this.cacheFolderName = cacheFolderName;
        this.prefsLazy = prefsLazy;
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getStringProperty(final PropertyKey key) {
        // A null key makes this switch throw NullPointerException before any case runs.
        switch (key) {
            case APP_VERSION:
                if (appVersion == null) {
                    appVersion = Integer.toString(AppUtils.getVersionCode(context));
                }
                return appVersion;

            case ADVERTISING_ID:
                return getAdvertisingId();

            case SYSTEM_ID:
                return getSystemId();

            case DEVICE_NAME:
                return Build.MODEL;

            case DEVICE_VENDOR:
                return Build.MANUFACTURER;

            case TIME_ZONE:
                return TimeZone.getDefault().getID();

            case OS_VERSION:
                return Build.VERSION.RELEASE;

            case LIB_BUILD_NUMBER:
                return "2010";

            case LIB_VERSION_NUMBER:
                return "0.2.10";

            case CORE_COUNT:
                final Integer coreCount = Runtime.getRuntime().availableProcessors();
                return coreCount == null ? null : Integer.toString(coreCount);

            case RAM_SIZE:
                final Integer ramSize = getMemoryMb();
                return ramSize == null ? null : Integer.toString(ramSize);

            case SCREEN_HEIGHT:
                // Screen sizes come from the system display metrics on each call and are not
                // cached.
                return Integer.toString(Resources.getSystem().getDisplayMetrics().heightPixels);

            case SCREEN_WIDTH:
                return Integer.toString(Resources.getSystem().getDisplayMetrics().widthPixels);

            case DEVICE_TYPE:
                return isTablet() ? "tablet" : "phone";

            default:
                // Every current key has a case, so only a key added to PropertyKey without a case
                // here reaches this throw.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public Integer getIntProperty(final PropertyKey key) {
        switch (key) {
            case SCREEN_HEIGHT:
                return Resources.getSystem().getDisplayMetrics().heightPixels;

            case SCREEN_WIDTH:
                return Resources.getSystem().getDisplayMetrics().widthPixels;

            case APP_VERSION:
                return AppUtils.getVersionCode(context);

            // keys without an integer value have none
            case ADVERTISING_ID:
            case SYSTEM_ID:
            case DEVICE_NAME:
            case DEVICE_VENDOR:
            case TIME_ZONE:
            case OS_VERSION:
                return null;

            case CORE_COUNT:
                return Runtime.getRuntime().availableProcessors();

            case RAM_SIZE:
                return getMemoryMb();

            case DEVICE_TYPE:
                return isTablet() ? 1 : 0;

            // LIB_BUILD_NUMBER and LIB_VERSION_NUMBER have no case here, so asking for them as
            // integers throws.
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    @Override
    public File getCacheFolder() {
        if (cacheFolder == null) {
            synchronized (this) {
                if (cacheFolder == null) {
                    File folder = new File(context.getCacheDir().getAbsolutePath() + "/" + cacheFolderName);
                    if (!folder.exists()) {
                        // A failed mkdirs is only logged; the File is still cached, so later calls
                        // return it without trying to create it again.
                        if (!folder.mkdirs()) {
                            Logger.logErrorMessage("InstanceData", "Failed to create cache folder");
                        }
                    }
                    cacheFolder = folder;
                }
            }
        }
        return cacheFolder;
    }

    @Override
    public void prepare() {
        Logger.logVerbose("InstanceData", "prepare internal members");
        // Touches each lazily cached id once so later callers find it already set; getId comes
        // from the subclass.
        getId();
        getAdvertisingId();
        getSystemId();
    }

    @Override
    public boolean sendApplicationBroadcast(@NonNull final String tag, @Nullable final Map<String, String> data) {
        // The tag becomes the intent action that receivers filter on, and each map entry becomes a
        // string extra; a null map sends the action with no extras.
        final Intent intent = new Intent(tag);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        // LocalBroadcastManager delivers only inside this app's process and returns true when at
        // least one registered receiver matched.
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public final Integer getMemoryMb() {
        if (memoryMb == null) {
            synchronized (this) {
                if (memoryMb == null) {
                    final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // With no ActivityManager this returns null without caching, so the next call
                    // queries again.
                    if (am == null) {
                        return null;
                    }
                    final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // Bytes are divided by 1,000,000, so 4,000,000,000 bytes become 4000.
                    memoryMb = (int) (mi.totalMem / (1000 * 1000));
                }
            }
        }
        return memoryMb;
    }

    public final String getAdvertisingId() {
        if (advertisingId == null) {
            synchronized (this) {
                if (advertisingId == null) {
                    // A null result leaves the field null, so each later call retries the fetch
                    // until one returns an id.
                    advertisingId = fetchAdvertisingId();
                }
            }
        }
        return advertisingId;
    }

    public final String getSystemId() {
        if (serialId == null) {
            synchronized (this) {
                if (serialId == null) {
                    String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // ANDROID_ID is tried first and an empty or null value falls back to the
                    // ro.serialno system property; if the fallback is null, nothing is cached and
                    // the next call queries both again.
                    if (TextUtils.isEmpty(result)) {
                        result = System.getProperty("ro.serialno");
                    }

                    serialId = result;
                }
            }
        }

        return serialId;
    }

    public final boolean isTablet() {
        if (tablet == null) {
            // Read once from the lanrabex_is_tablet boolean resource and kept for later calls.
            tablet = context.getResources().getBoolean(R.bool.lanrabex_is_tablet);
        }
        return tablet;
    }

    @Nullable
    public final String fetchAdvertisingId() {
        if (advertisingIdBlocked.get()) {
            return null;
        }

        String fetchedId = null;
        Logger.logVerbose("InstanceData", "getAdvertisingId - query android id");

        try {
            // Any failure here, including an IOException from the platform service, is logged and
            // leaves fetchedId null so the stored value is used instead.
            fetchedId = InternalFactory.getConfig().resolvePlatformManager().getAdvertisingId(context);

        } catch (IOException exc) {
            Logger.logError("InstanceData", "getAdvertisingId - Unrecoverable error connecting to Google Play services (e.g.,\nthe old version of the service doesn't support getting AdvertisingId)", exc);

        } catch (Exception e) {
            Logger.logError("InstanceData", "getAdvertisingId - unknown error", e);
        }

        // The last successfully fetched id persists under instance_advertising_id, so a later
        // failed lookup can still return it.
        final String storedId = prefsLazy.get().getValue("instance_advertising_id");

        if (fetchedId != null) {
            // Writing only when the id changed avoids a commit on every fetch; if the storage is a
            // DelayedCommit, that commit is postponed.
            if (!fetchedId.equals(storedId)) {
                prefsLazy.get().putValue("instance_advertising_id", fetchedId).commit();
            }

            return fetchedId;
        }

        // Null when the lookup failed and nothing was ever stored.
        return storedId;
    }
}
