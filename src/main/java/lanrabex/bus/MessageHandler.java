/*
 * Callback that dispatchers invoke with each message of a registered type.
 */
package lanrabex.bus;

import android.os.Message;

import androidx.annotation.NonNull;

public interface MessageHandler {

    boolean handleMessage(@NonNull Message message);
}
