/*
 * Maps Android's active network info to the library's NetworkType and reports whether the active
 * network is metered. Both methods read the ConnectivityManager from the given context on every
 * call.
 */
package lanrabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import lanrabex.session.Logger;

import ru.pelraro.notify.core.utils.network.NetworkType;

public class NetworkStateUtils {

	public static NetworkState getNetworkState(@NonNull Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated as having no network rather than as an error.
		if (connectivityManager == null) {
			Logger.logErrorMessage("NetworkStateUtils", "no available network found (ConnectivityManager is null)");
			return NetworkState.of(context, NetworkType.NONE);
		}

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		NetworkType networkType;
		// Order of checks: connecting but not connected gives CONNECTING, no connection gives
		// NONE, Wi-Fi takes precedence over roaming, and any other connected network, including
		// non-mobile transports, is CELLULAR.
		if (networkInfo == null || !networkInfo.isConnected()) {
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				networkType = NetworkType.CONNECTING;
			} else {
				Logger.logDebugFormat("NetworkStateUtils", "no available network found (%s)", networkInfo);
				networkType = NetworkType.NONE;
			}
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			networkType = NetworkType.WIFI;
		} else if (networkInfo.isRoaming()) {
			networkType = NetworkType.ROAMING;
		} else {
			networkType = NetworkType.CELLULAR;
		}
		return NetworkState.of(context, networkType);
	}

	public static boolean isNetworkMetered(@NonNull Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a ConnectivityManager the network counts as unmetered.
		if (connectivityManager == null) {
			return false;
		} else {
			return connectivityManager.isActiveNetworkMetered();
		}
	}
}
