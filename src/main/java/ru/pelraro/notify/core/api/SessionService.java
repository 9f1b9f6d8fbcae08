/*
 * Implements NetworkManager on Android: it opens HTTP connections for request URLs, and for HTTPS
 * it swaps in a socket factory from SslFactoryProvider. It also reports whether a network and a
 * proxy are present and gives the Wi-Fi name. When there is no network, initialize or a caller
 * schedules a unique WorkManager job that runs NetworkStateWorker once connectivity exists.
 * NETWORK_STATE_CHANGED on the message bus is the signal that parked requests may go out.
 * onNetworkPolicyChanged posts that same message itself when a network is already up, so waiters
 * are resent without waiting for a job.
 */
package ru.pelraro.notify.core.api;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import lanrabex.bus.MessageDispatcher;
import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.network.NetworkStateUtils;
import lanrabex.session.Logger;
import lanrabex.session.SslFactoryProvider;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ConnectionBuilder;
import ru.pelraro.notify.core.utils.network.NetworkStateWorker;
import ru.pelraro.notify.core.utils.network.NetworkType;

/**
 * Opens the library's HTTP connections and tells when the network comes back.
 */
public class SessionService implements NetworkManager {

    private static final String TAG = "SessionService";
    /**
     * Unique work name, which ties every scheduleNetworkStateChange call to the same WorkManager
     * slot.
     */
    private static final String NETWORK_STATE_WORK = "lanrabex_network_state";

    public final Context context;
    public final MessageDispatcher messageBus;
    public final NotifyModule.NetworkConfig config;
    public final SslFactoryProvider sslFactoryProvider;

    @Inject
    public SessionService(@NonNull Context context, @NonNull MessageDispatcher messageBus,
                          @NonNull NotifyModule.NetworkConfig config,
                          @NonNull SslFactoryProvider sslFactoryProvider) {
        this.context = context;
        this.messageBus = messageBus;
        this.config = config;
        this.sslFactoryProvider = sslFactoryProvider;
    }

    /**
     * An HTTPS connection uses the socket factory the SslFactoryProvider gives for the default one.
     */
    @NonNull
    @Override
    public ConnectionBuilder getConnectionBuilder(@NonNull String url) throws IOException, ClientException {
        // openConnection picks the connection class from the URL scheme, and an https URL yields
        // an HttpsURLConnection, which the check below relies on. A malformed URL throws
        // MalformedURLException, which is an IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            // The provider is handed the connection's current factory and may return a
            // replacement; a null answer leaves the current factory in place.
            SSLSocketFactory factory = sslFactoryProvider.getSSLFactory(httpsConnection.getSSLSocketFactory());
            if (factory != null) {
                httpsConnection.setSSLSocketFactory(factory);
            }
        }
        // openConnection does not connect, so the factory swap above takes effect before any
        // handshake caused by a later send.
        return new ConnectionBuilder(connection);
    }

    /**
     * Started without a network, the requests left from the last run wait for it to come back.
     */
    @Override
    public void initialize() {
        // A network present at start needs no job; the schedule here only covers an offline start.
        if (!hasNetwork()) {
            scheduleNetworkStateChange();
        }
    }

    /**
     * Every network type but NONE counts, as in NetworkStateWorker.
     */
    @Override
    public boolean hasNetwork() {
        // NetworkStateUtils is asked again on every call and nothing is cached, so the answer
        // follows the current connection.
        return NetworkStateUtils.getNetworkState(context).type != NetworkType.NONE;
    }

    @Override
    public boolean hasProxy() {
        // A proxy counts as set only when the JVM system property http.proxyHost is non-empty.
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /**
     * The name (SSID) of the Wi-Fi network the device is on; null on other networks.
     */
    @Nullable
    @Override
    public String getNetworkName() {
        // Checked first so that the Wi-Fi service is only queried when the active network is
        // Wi-Fi.
        if (NetworkStateUtils.getNetworkState(context).type != NetworkType.WIFI) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Either getSystemService or getConnectionInfo may give null, and each case ends in a null
        // name rather than an exception. The SSID is returned exactly as WifiInfo gives it,
        // including the quotes Android puts around a UTF-8 name.
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        return wifiInfo != null ? wifiInfo.getSSID() : null;
    }

    /**
     * NetworkStateWorker posts NETWORK_STATE_CHANGED once a network is connected. One such work
     * is pending at a time.
     */
    @Override
    public void scheduleNetworkStateChange() {
        Logger.logDebug(TAG, "wait for network");
        // The CONNECTED constraint holds the work until any network is up. If the worker asks for
        // a retry, backoff is linear: the n-th retry waits n times TIMEOUT_SECONDS. The work
        // NetworkType is fully qualified because the imported NetworkType is the library's own
        // enum.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NetworkStateWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, NetworkStateWorker.TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        // KEEP leaves an already enqueued or running job in place and drops the new one, so many
        // offline execute calls share a single job.
        WorkManager.getInstance(context).enqueueUniqueWork(NETWORK_STATE_WORK, ExistingWorkPolicy.KEEP, work);
    }

    /**
     * With a network present, the requests waiting for one are sent again under the new modes.
     */
    @Override
    public void onNetworkPolicyChanged() {
        // The two modes are only logged; nothing in this method reads them to decide.
        Logger.logDebugFormat(TAG, "network policy changed: %s, %s", config.networkSyncMode, config.backgroundAwakeMode);
        if (hasNetwork()) {
            // Without a network nothing is posted, and parked requests keep waiting.
            messageBus.post(MessageHelper.createMessage(MessageType.NETWORK_STATE_CHANGED, Boolean.TRUE));
        }
    }
}
