/*
 * Adds FLAG_IMMUTABLE to the given PendingIntent flags only on API 23 and above; on older releases
 * the flags come back unchanged.
 */
package lanrabex.session;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlags {
    public static int addImmutableFlag(int flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flag;
    }
}
