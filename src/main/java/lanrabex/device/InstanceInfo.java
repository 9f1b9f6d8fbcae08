/*
 * Declares what the library asks of the host device and app: identifiers, typed properties by
 * PropertyKey, locale, a cache folder, in-process broadcasts and an up-front prepare step.
 */
package lanrabex.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public interface InstanceInfo {
    void prepare();
    boolean sendApplicationBroadcast(@NonNull String tag, @Nullable Map<String, String> data);
    @NonNull Context getContext();
    @NonNull String getId();
    String getStringProperty(PropertyKey key);
    Integer getIntProperty(PropertyKey key);
    Locale getCurrentLocale();
    File getCacheFolder();
}
