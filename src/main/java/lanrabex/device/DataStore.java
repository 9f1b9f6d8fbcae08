package lanrabex.device;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * Source of the device location sent with instance requests.
 */
public interface DataStore {
  /**
   * Null when no location is known or the app holds no location permission.
   */
  @Nullable
  Location getLastLocation();
}
