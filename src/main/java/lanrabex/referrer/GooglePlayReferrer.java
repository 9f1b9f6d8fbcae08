/*
 * Reads the install referrer from the Google Play Install Referrer service and hands it to a
 * ReferrerListener.Callback. initialize stores the callback and opens a connection with this
 * object as the listener; when setup finishes with OK, one read is made, the connection is closed,
 * and the referrer string plus its timestamps and instant-app flag go to onReceived.
 */
package lanrabex.referrer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayReferrer implements ReferrerListener, InstallReferrerStateListener {
    public Callback callback;
    public InstallReferrerClient referrerClient;

     @Override
     public void initialize(@NonNull final Context context, @NonNull final Callback callback) {
         // The callback is stored before the connection starts because the listener methods use
         // it.
         this.callback = callback;
         this.referrerClient = InstallReferrerClient.newBuilder(context).build();
         referrerClient.startConnection(this);
     }



    @Override
    public void onInstallReferrerSetupFinished(final int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK: {
                ReferrerDetails details = null;
                try {
                    details = referrerClient.getInstallReferrer();
                } catch (RemoteException e) {
                    // On a failed read the callback gets onFailed and onReceived is never called;
                    // the finally block still closes the connection.
                    callback.onFailed(e);
                    return;
                } finally {
                    // One read is all that is asked of the service, so the connection ends here.
                    referrerClient.endConnection();
                }

                final String referrer = details.getInstallReferrer();
                final long referrerClickTimestampSeconds = details.getReferrerClickTimestampSeconds();
                final long installBeginTimestampSeconds = details.getInstallBeginTimestampSeconds();
                final boolean instantAppLaunchedWithoutInstallBefore = details.getGooglePlayInstantParam();

                // Timestamps are seconds written as decimal strings and the instant flag becomes
                // true or false, keyed by the ReferrerListener constants.
                final Map<String, String> metadata = new HashMap<>();
                metadata.put(REFERRER_CLICK_TIME_PROPERTY, String.valueOf(referrerClickTimestampSeconds));
                metadata.put(APP_INSTALL_TIME_PROPERTY, String.valueOf(installBeginTimestampSeconds));
                metadata.put(INSTANT_EXPERIENCE_LAUNCHED, String.valueOf(instantAppLaunchedWithoutInstallBefore));

                callback.onReceived(referrer, metadata);
                break;
            }

            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // An unsupported feature or an unavailable service ends silently, with no callback
                // method called.
                break;

            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                break;

            default:
                Log.e("FCM:InstallReferrer", "Not found case for " + responseCode);
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        callback.onDisconnected();
    }
}
