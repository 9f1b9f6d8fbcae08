/*
 * Acquires and releases a device lock per owner object. On API 26 and above it first tries the job
 * path, falling back to VerificationService below that level or when the job path returns false.
 * The job path tracks owners in the shared VerificationJobService.lockOwners map: the job is
 * started when an owner is first added and stopped when the last owner is removed. Only the
 * fallback receives checkNetwork.
 */
package lanrabex.device;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import lanrabex.session.Logger;
import ru.pelraro.notify.core.utils.VerificationJobService;
import ru.pelraro.notify.core.utils.VerificationService;

@Singleton
public class DefaultLockService implements DeviceLock {

  public final Context context;

  @Inject
  public DefaultLockService(@NonNull Context context) {
    this.context = context;
  }

  @Override
  public void acquireLock(@NonNull Object owner, boolean checkNetwork, int actionId) {
    Context context = this.context;
    // On API 26+ the job service keeps the lock; the plain service is the fallback.
    if (Build.VERSION.SDK_INT >= 26) {
      Logger.logDebug("VerificationJobService", "acquire " + owner);
      ConcurrentHashMap owners = VerificationJobService.lockOwners;
      boolean started;
      // Only a new owner triggers startJob. A repeat acquire by the same owner counts as started
      // and adds no entry, so one release undoes several acquires. ConcurrentHashMap rejects a
      // null owner with an exception.
      if (!owners.containsKey(owner)) {
        owners.put(owner, owner);
        started = VerificationJobService.startJob(context);
      } else {
        started = true;
      }
      if (started) {
        return;
      }
    }
    VerificationService.acquireLock(context, owner, checkNetwork);
  }

  @Override
  public void releaseLock(@NonNull Object owner) {
    Context context = this.context;
    if (Build.VERSION.SDK_INT >= 26) {
      ConcurrentHashMap owners = VerificationJobService.lockOwners;
      boolean released;
      if (owners.remove(owner) != null) {
        Logger.logDebugFormat("VerificationJobService", "release owner %s", owner);
        // The job stops only when the map empties. With other owners still held, the release
        // succeeds without touching the job.
        if (owners.size() == 0) {
          released = VerificationJobService.stopJob(context);
        } else {
          released = true;
        }
      } else {
        // An owner that is not in the map is logged and still counts as released, so the fallback
        // is skipped.
        Logger.logErrorFormatted("VerificationJobService", "no actions to release for owner %s", owner);
        released = true;
      }
      if (released) {
        return;
      }
    }
    VerificationService.releaseLock(owner);
  }

  @Override
  public void releaseAllLocks() {
    Context context = this.context;
    if (Build.VERSION.SDK_INT >= 26) {
      // The fallback runs here only if stopJob reports failure. Below API 26 it is the only path.
      if (!VerificationJobService.stopJob(context)) {
        VerificationService.releaseAllLocks();
      }
    } else {
      VerificationService.releaseAllLocks();
    }
  }
}
