/*
 * Reads the current network state through NetworkStateUtils and logs it; if any connection is
 * reported, a NETWORK_STATE_CHANGED message carrying TRUE is posted on the bus from
 * InternalFactory's component.
 */
package ru.pelraro.notify.core.utils.network;

import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import lanrabex.bus.MessageHelper;
import lanrabex.bus.MessageType;
import lanrabex.network.NetworkState;
import lanrabex.network.NetworkStateUtils;
import lanrabex.session.Logger;

import ru.pelraro.notify.core.api.InternalFactory;

/**
 * Posts a network state change message once a connection is available;
 * asks to be retried while there is no network.
 */
public class NetworkStateWorker extends Worker {

    public static final long TIMEOUT_SECONDS = 10L;
    public static int changeCount;

    public NetworkStateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        final NetworkState state = NetworkStateUtils.getNetworkState(getApplicationContext());
        Logger.logDebug("NetworkStateWorker", "Network changed to " + state.type.name());
        // Any type but NONE counts as connected, so CONNECTING and ROAMING also trigger the
        // message.
        if (state.type != NetworkType.NONE) {
            try {
                Context applicationContext = getApplicationContext();
                Message message = MessageHelper.createMessage(MessageType.NETWORK_STATE_CHANGED, Boolean.TRUE);
                InternalFactory.getComponent(applicationContext).getBus().post(message);
            } catch (Throwable th) {
                Logger.logError("NetworkStateWorker", "failed to process network state change", th);
                return ListenableWorker.Result.failure();
            }
            return ListenableWorker.Result.success();
        } else {
            // With no network, WorkManager is asked to run the work again later, so the message is
            // posted only once a connection appears.
            return ListenableWorker.Result.retry();
        }
    }

}
