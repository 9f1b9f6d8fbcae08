/*
 * Contract for process wake locks tracked per owner object, released for one owner or for all of
 * them.
 */
package lanrabex.device;

import androidx.annotation.NonNull;

/**
 * Keeps the process awake while at least one owner holds a lock.
 */
public interface DeviceLock {
  /**
   * @param owner the object the lock is held for; one owner holds at most one lock
   * @param checkNetwork whether the lock is only worth taking while a network is available
   * @param actionId the action the lock is taken for
   */
  void acquireLock(@NonNull Object owner, boolean checkNetwork, int actionId);

  /**
   * Ends the lock held for this owner only.
   */
  void releaseLock(@NonNull Object owner);

  void releaseAllLocks();
}
