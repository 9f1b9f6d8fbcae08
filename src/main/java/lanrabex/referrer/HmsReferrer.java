/*
 * Reads the install referrer through the HMS install referrer client and reports it to a
 * ReferrerListener.Callback in the same metadata shape the Google Play reader uses. initialize
 * stores the callback, builds the client and starts a connection with the stateListener field,
 * which already exists from construction. On a successful setup the listener reads the details
 * once, closes the connection, and passes the referrer with its timestamps to onReceived.
 */
package lanrabex.referrer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener;
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HmsReferrer implements ReferrerListener {
    public Callback callback;
    public InstallReferrerClient referrerClient;

     @Override
     public void initialize(@NonNull final Context context, @NonNull final Callback callback) {
         this.callback = callback;
         this.referrerClient = InstallReferrerClient.newBuilder(context).build();
         referrerClient.startConnection(stateListener);
     }

    /**
     * As a field initializer this listener is created with the object, before initialize can pass
     * it to startConnection.
     */
    public final InstallReferrerStateListener stateListener = new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(final int responseCode) {
            // 0 means a successful connection; 1 and 2 are ignored
            switch (responseCode) {
                case 0:
                    // With no client the success case does nothing and no callback method is
                    // called.
                    if (referrerClient != null) {
                        ReferrerDetails details = null;
                        try {
                            details = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            // Both RemoteException and IOException are reported through onFailed,
                            // and the finally block still closes the connection before the return.
                            callback.onFailed(e);
                            return;
                        } catch (IOException e) {
                            callback.onFailed(e);
                            return;
                        } finally {
                            // One read is all that is asked of the service, so the connection
                            // ends here.
                            referrerClient.endConnection();
                        }

                        final String referrer = details.getInstallReferrer();
                        final long referrerClickTimestampSeconds = details.getReferrerClickTimestampSeconds();
                        final long installBeginTimestampSeconds = details.getInstallBeginTimestampSeconds();
                        // No instant-app flag is read from this client, so
                        // INSTANT_EXPERIENCE_LAUNCHED is always false in the metadata.
                        final boolean instantAppLaunchedWithoutInstallBefore = false;

                        final Map<String, String> metadata = new HashMap<>();
                        metadata.put(REFERRER_CLICK_TIME_PROPERTY, String.valueOf(referrerClickTimestampSeconds));
                        metadata.put(APP_INSTALL_TIME_PROPERTY, String.valueOf(installBeginTimestampSeconds));
                        metadata.put(INSTANT_EXPERIENCE_LAUNCHED, String.valueOf(instantAppLaunchedWithoutInstallBefore));

                        callback.onReceived(referrer, metadata);
                    }
                    break;

                case 1:
                    // These codes end without any callback, as does the logged default case.
                    break;

                case 2:
                    break;

                default:
                    Log.e("HMS:InstallReferrer", "Not found case for " + responseCode);
                    break;
            }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            callback.onDisconnected();
        }
    };
}
