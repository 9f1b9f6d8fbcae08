/*
 * Helpers that open the installation settings and test them for a stored instance secret.
 */
package lanrabex.device;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * An installation is verified once the server has confirmed its instance: SettingsManager keeps
 * the confirmed instance secret under "notify_instance_secret" in the NOTIFY_SETTINGS store, and
 * drops it when the server answers INCORRECT_SIGNATURE.
 */
public final class DeviceIdentity {

    public static final IdentityStore identityStore = new IdentityStore();

    /**
     * This installation's settings, where what the server confirmed is kept.
     */
    @NonNull
    public static StorageConfig getIdentity(@NonNull Context context) {
        // Each call makes a new StorageConfig, whose recorded but unwritten changes are not seen
        // by other instances over the same file.
        return new StorageConfig(context, "NOTIFY_SETTINGS");
    }

    public static final class IdentityStore {
        /**
         * The opposite of NotifyApiSettings.needToSendInstanceSecret().
         */
        public boolean isVerified(@NonNull StorageConfig settings) {
            // Any stored value counts, including one only recorded and not yet written on this
            // instance.
            return settings.getValue("notify_instance_secret") != null;
        }
    }
}
