/*
 * Extends FeatureStore with a fixed table of default boolean flags and passes a StorageConfig
 * through to the parent constructor. The table is static, so every instance shares it.
 */
package lanrabex.component;

import androidx.annotation.NonNull;

import java.util.HashMap;

import lanrabex.core.FeatureStore;
import lanrabex.device.StorageConfig;

public final class NotifyDefaultSettings extends FeatureStore{
    /**
     * Filled once when the class is initialized. It holds ten keys, of which nine default to true
     * and only notify_restrict_background_optimization defaults to false. It is a public, mutable
     * HashMap, so a change made through it affects every reader.
     */
    public static final HashMap<String, Boolean> defaultFlags;

    static {
        defaultFlags = new HashMap<>();
        defaultFlags.put("notify_upload_events", Boolean.TRUE);
        defaultFlags.put("notify_save_events", Boolean.TRUE);
        defaultFlags.put("notify_use_aggregation", Boolean.TRUE);
        defaultFlags.put("notify_keep_activity", Boolean.TRUE);
        defaultFlags.put("notify_keep_toast", Boolean.TRUE);
        defaultFlags.put("notify_restore_content", Boolean.TRUE);
        defaultFlags.put("notify_device_id_tracking", Boolean.TRUE);
        defaultFlags.put("notify_use_inapp", Boolean.TRUE);
        defaultFlags.put("notify_use_banner", Boolean.TRUE);
        defaultFlags.put("notify_restrict_background_optimization", Boolean.FALSE);
    }

    /**
     * Only forwards the StorageConfig to FeatureStore; this class adds no state of its own.
     */
    public NotifyDefaultSettings(@NonNull StorageConfig configManager) {
        super(configManager);
    }
}
