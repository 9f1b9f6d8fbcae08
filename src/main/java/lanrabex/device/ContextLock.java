/*
 * Finds the device's most recent cached location across all enabled providers, or null when
 * location permission is missing or nothing is cached.
 */
package lanrabex.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import javax.inject.Inject;

import lanrabex.session.Logger;

/**
 * Reads the last location the system already knows; it never requests a location update.
 */
public class ContextLock implements DataStore {

  public final Context context;

  @Inject
  public ContextLock(@NonNull Context context) {
    this.context = context;
  }

  /**
   * The newest last known location over all providers the app may read.
   */
  @SuppressLint("MissingPermission")
  @Nullable
  @Override
  public Location getLastLocation() {
    // Either permission is enough to continue; null is returned only when both are denied.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // getSystemService may return null, in which case no location is reported.
    if (locationManager == null) {
      return null;
    }
    Location best = null;
    // Only enabled providers are asked and the latest reading wins, so a gps reading at 1000 ms
    // loses to a network reading at 2000 ms.
    for (String provider : locationManager.getProviders(true)) {
      try {
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null && (best == null || location.getTime() > best.getTime())) {
          best = location;
        }
      } catch (SecurityException e) {
        // A coarse-only permission does not cover every provider.
        Logger.logError("ContextLock", "no access to provider " + provider, e);
      }
    }
    return best;
  }
}
