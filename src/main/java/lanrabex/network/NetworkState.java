/*
 * Wraps the type of the active network in an immutable value: the type field is final, so a state
 * never changes once it is built.
 */
package lanrabex.network;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.pelraro.notify.core.utils.network.NetworkType;

/**
 * The kind of the active network at the moment it was read.
 */
public class NetworkState {

	@NonNull
	public final NetworkType type;

	public NetworkState(@NonNull NetworkType type) {
		this.type = type;
	}

	@NonNull
	public static NetworkState of(@NonNull Context context, @NonNull NetworkType type) {
		return new NetworkState(type);
	}
}
