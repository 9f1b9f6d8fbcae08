/*
 * Binds the DelayedCommit base to the name NOTIFY_SETTINGS, with handler provider, context and
 * 1000.
 */
package lanrabex.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import javax.inject.Inject;

public class NotifySettings extends lanrabex.device.DelayedCommit {
    @Inject
    public NotifySettings(@NonNull lanrabex.core.HandlerProvider prefs, @NonNull Context context) {
        super(prefs, context, "NOTIFY_SETTINGS", 1000);
    }
}
