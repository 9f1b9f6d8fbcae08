/*
 * Keeps the CPU awake with a partial wake lock while owners are registered in lockOwners.
 * acquireLock adds an owner and starts the service; onCreate takes the wake lock. Releasing the
 * last owner stops the service, and onDestroy releases the wake lock. The live instance is
 * published in runningService so that the static stop methods can reach it.
 */
package ru.pelraro.notify.core.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import lanrabex.network.NetworkStateUtils;
import lanrabex.session.Logger;
import ru.pelraro.notify.core.utils.network.NetworkType;

/**
 * A started service holding a partial wake lock while any owner holds the lock. DefaultLockService
 * falls back to it when the job service is not available.
 */
public class VerificationService extends Service {

    private static final String TAG = "VerificationService";

    /**
     * Each owner is stored as both key and value, so the map serves as a concurrent set.
     */
    public static final ConcurrentHashMap<Object, Object> lockOwners = new ConcurrentHashMap<>();

    @Nullable
    public static volatile VerificationService runningService;

    @Nullable
    public PowerManager.WakeLock wakeLock;

    /**
     * With checkNetwork the lock is not taken while there is no network, as the owner's network
     * action could not run anyway.
     */
    public static void acquireLock(@NonNull Context context, @NonNull Object owner, boolean checkNetwork) {
        if (checkNetwork && NetworkStateUtils.getNetworkState(context).type == NetworkType.NONE) {
            Logger.logDebugFormat(TAG, "no network, skip lock for %s", owner);
            return;
        }
        Logger.logDebugFormat(TAG, "acquire %s", owner);
        lockOwners.put(owner, owner);
        // startService is called on every acquire; a service that is already running only receives
        // onStartCommand again.
        context.startService(new Intent(context, VerificationService.class));
    }

    /**
     * The service stops once the last owner is released.
     */
    public static void releaseLock(@NonNull Object owner) {
        // Only a removal that really happened can stop the service, so releasing an unknown or
        // already released owner leaves the other owners' lock in place.
        if (lockOwners.remove(owner) != null && lockOwners.isEmpty()) {
            stop();
        }
    }

    public static void releaseAllLocks() {
        lockOwners.clear();
        stop();
    }

    public static void stop() {
        VerificationService service = runningService;
        // Before onCreate has run, the field is null and nothing is stopped here; onStartCommand
        // then stops the service itself if the owners are gone by that time.
        if (service != null) {
            service.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanrabex:" + TAG);
            // Acquired without a timeout, the wake lock stays held until onDestroy releases it.
            wakeLock.acquire();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All owners may have been released before the service came up.
        if (lockOwners.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
        runningService = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
