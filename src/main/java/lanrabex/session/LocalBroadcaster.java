/*
 * Forwards an intent that a broadcast receiver got into the in-app message path. The class holds
 * no state, and each dispatch call passes the intent straight to IntentProcessWorker.
 */
package lanrabex.session;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.utils.IntentProcessWorker;

public class LocalBroadcaster {
    /**
     * Delivers a receiver's intent inside the app: its action names the MessageType and its extras
     * become the message's bundle. The work is handed to IntentProcessWorker, so it runs off the
     * receiving thread.
     */
    public static void dispatch(@NonNull Context context, @NonNull Intent intent) {
        IntentProcessWorker.enqueue(context, intent);
    }
}
