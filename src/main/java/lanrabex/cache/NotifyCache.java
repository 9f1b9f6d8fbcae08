/*
 * Instance data stored under the name NOTIFY_CACHE. Its id is derived from the device instance id
 * for the application id. AppResources is field-injected after construction, so it must be set
 * before getId runs.
 */
package lanrabex.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import dagger.Lazy;

import javax.inject.Inject;

import lanrabex.component.AppResources;
import lanrabex.device.AbstractInstanceData;
import lanrabex.device.DeviceIds;
import lanrabex.device.StorageConfig;

public class NotifyCache extends AbstractInstanceData {
    @Inject
    public Lazy<AppResources> managerLazy;

    @Inject
    public NotifyCache(@NonNull Context context, @NonNull Lazy<StorageConfig> storageLazy) {
        super(context, storageLazy, "NOTIFY_CACHE");
    }

    @Override
    @NonNull
    public String getId() {
        AppResources resources = managerLazy.get();
        // Resources must be loaded first, so that applicationId is filled before it is used.
        resources.ensureLoaded();
        return DeviceIds.getInstanceId(context, resources.applicationId);
    }
}
