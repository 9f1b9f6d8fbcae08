/*
 * Records server feature flags in storage as integers, leaving the write to whoever commits the
 * shared store.
 */
package lanrabex.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.device.StorageConfig;

/**
 * Feature flags sent by the server, kept in storage under the feature name as 1 (on) or 0 (off).
 */
public class FeatureStore {
    public final StorageConfig storage;

    public FeatureStore(@NonNull StorageConfig storage) {
        this.storage = storage;
    }

    /**
     * A null value (the flag was absent) leaves the stored flag as it is. Nothing is committed here.
     */
    public void setFlag(@NonNull String featureName, @Nullable Boolean enabled) {
        if (enabled != null) {
            // The int overload is chosen, so true is recorded as putValue(name, 1) and reads back
            // through getIntegerValue as 1.
            storage.putValue(featureName, enabled ? 1 : 0);
        }
    }
}
