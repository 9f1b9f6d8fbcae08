/*
 * Handles push-platform callbacks. Incoming messages go to InternalFactory only when their source
 * is lanrabex. A new token queues a refresh job through GcmProcessWorker only if the installation
 * is verified.
 */
package lanrabex.component;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

import ru.pelraro.lanrabex.api.PlatformMessageHandler;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.gcm.GcmProcessWorker;

public class NotifyMessageHandler implements PlatformMessageHandler {

	@Override
	public void onMessageReceived(@NonNull Context context, @Nullable String messageId, @NonNull Map<String, String> data) {
		// Only messages whose "source" is exactly "lanrabex" are passed on; a missing key or any
		// other value is logged and dropped.
		boolean forLanraBex = (data.containsKey("source") && "lanrabex".equals(data.get("source")));
		if (forLanraBex) {
			InternalFactory.onMessageReceived(context, messageId, data);
		} else {
			// A null messageId is printed as "null" by String.format.
			Log.w("PlatformMessageHandler", String.format("Ignore message from %s . It is not %s source", messageId, "lanrabex"));
		}
	}

	@Override
	public void onNewToken(@NonNull Context context, @NonNull String token) {
		// When the installation is not verified, the new token is dropped; nothing is stored or
		// queued here.
		if (InternalFactory.isInstallationVerified(context)) {
			// The job gets just this one fixed entry, not the token itself, in a map that cannot
			// be modified.
			Map<String, String> data = Collections.singletonMap("action_name", "refresh_token");
			GcmProcessWorker.enqueue(context, data);
		}
	}

}
