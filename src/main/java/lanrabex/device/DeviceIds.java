/*
 * Generates and stores a random UUID per application id, returning the same value on every later
 * call.
 */
package lanrabex.device;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * The instance id: the id under which the server knows this installation. It is generated once
 * for each application id and kept in the app's "NOTIFY_INSTANCE" preferences.
 */
public final class DeviceIds {

    /**
     * Synchronized on the class, so concurrent first calls in one process agree on one id.
     */
    @NonNull
    public static synchronized String getInstanceId(@NonNull Context context, @Nullable String applicationId) {
        final SharedPreferences preferences = context.getSharedPreferences("NOTIFY_INSTANCE", Context.MODE_PRIVATE);
        // A null applicationId becomes the key "instance_id_null" through string concatenation.
        final String key = "instance_id_" + applicationId;
        String instanceId = preferences.getString(key, null);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            // commit() writes synchronously, so the id is on disk before it is returned.
            preferences.edit().putString(key, instanceId).commit();
        }
        return instanceId;
    }
}
