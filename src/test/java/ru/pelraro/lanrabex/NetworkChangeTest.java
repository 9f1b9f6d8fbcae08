/*
 * Starts the library with the device offline and shows that the instance registration is held back
 * past its due time. It then brings back a validated Wi-Fi network through the ConnectivityManager
 * shadow and its registered callbacks. Finally it checks that the registration reaches the server
 * and that WorkManager ran the NetworkStateWorker job to success.
 */
package ru.pelraro.lanrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.notify.core.utils.network.NetworkStateWorker;

public class NetworkChangeTest extends LibraryTest {

    @Test
    public void requestsWaitForTheNetworkAndGoOutWhenItComesBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before start(), so the library sees no connection from its first check.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        NotificationApi api = start();
        String instanceId = api.getInstanceId();
        // The registration, due 30 s after the start, waits for a network.
        await("the registration time", () -> SystemClock.uptimeMillis() > 40000);
        // Nothing reached the server, although the registration was due.
        assertNull(server.instance(instanceId));

        // The network comes back, as Android tells WorkManager.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The new capabilities are marked validated and tied to the active network before any
        // callback hears of them.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Each registered callback, WorkManager's included, is told of the change by hand, as
        // Android would tell it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
        awaitRegistration(api);
        // get(0) takes the first job under the worker's class-name tag, and that job must have
        // finished successfully.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context)
                .getWorkInfosByTag(NetworkStateWorker.class.getName()).get().get(0).getState());
    }
}
