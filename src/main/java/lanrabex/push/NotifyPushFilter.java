/*
 * Tells the library's own push messages apart from other push messages by checking one field of
 * the message data.
 */
package lanrabex.push;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

public final class NotifyPushFilter {

    private NotifyPushFilter() {
    }

    /**
     * A push message is the library's when its "source" is exactly "lanrabex".
     */
    public static boolean isLanrabexMessage(@NonNull Context context, @NonNull String from, @NonNull Map<String, String> message) {
        // Calling equals on the constant returns false instead of throwing when "source" is
        // missing or null, and the match is case-sensitive.
        return "lanrabex".equals(message.get("source"));
    }
}
