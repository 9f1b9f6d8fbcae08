package lanrabex.component;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import ru.pelraro.lanrabex.R;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.AppUtils;
import lanrabex.session.Logger;

/**
 * A class for getting resources that must be present in the application.
 * The values are read once, on first use. If a mandatory value is missing,
 * an error is logged and an exception is thrown.
 */
public class AppResources {

    /**
     * Context
     */
    @NonNull
    public final Context context;

    /**
     * Application identifier
     */
    @Nullable
    public String applicationId;

    /**
     * Application secret
     */
    @Nullable
    public String applicationSecret;

    /**
     * flag of resource initialization
     */
    public volatile boolean initialized = false;

    /**
     * Application name
     */
    public String applicationName;

    /**
     * Server id of the notify core
     */
    public String serverId;

    public AppResources(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Application identifier
     *
     * @return application identifier
     */
    @Nullable
    public String getApplicationId() {
        ensureLoaded();
        return applicationId;
    }

    /**
     * Reads the configuration parameters from the resources or the manifest
     */
    public final void loadConfig() {
        // Only the application name is mandatory; the id and secret may stay empty when neither
        // the resources nor the manifest set them.
        applicationName = resolveString(R.string.lanrabex_application_name, "lanrabex_application_name", "ru.pelraro.lanrabex.application_name", true);
        applicationId = resolveString(R.string.lanrabex_application_id, "lanrabex_application_id", "ru.pelraro.lanrabex.application_id", false);
        applicationSecret = resolveString(R.string.lanrabex_application_secret, "lanrabex_application_secret", "ru.pelraro.lanrabex.application_secret", false);
        serverId = InternalFactory.getServerId(context);
    }

    /**
     * Double-checked locking: the volatile flag lets later calls skip the lock, and the second
     * check stops two threads from both loading. The flag is set only after loadConfig returns. If
     * loadConfig throws for a missing application name, nothing is marked loaded and the next call
     * tries again.
     */
    public final void ensureLoaded() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    loadConfig();
                    initialized = true;
                }
            }
        }
    }

    @Nullable
    public final String resolveString(int resId, @NonNull String resourceKey, @NonNull String metaDataKey, boolean mandatory) {
        String resourceValue = context.getString(resId);
        // A non-empty string resource wins; the manifest meta-data value is read only when the
        // resource is empty.
        String value = !TextUtils.isEmpty(resourceValue) ? resourceValue : AppUtils.getMetaData(context, metaDataKey);
        if (mandatory && TextUtils.isEmpty(value))  {
            Logger.logErrorMessage(
                    "ResourceParamsBase",
                    String.format(Locale.US,
                            "String resource must be set in file %s.xml ('%s') or in Manifest ('%s')",
                            "lanrabex", resourceKey, metaDataKey
                    )
            );
            throw new IllegalArgumentException("String resource must be set in resource file or in Manifest");
        }
        return value;
    }
}
