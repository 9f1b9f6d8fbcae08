/*
 * A Dagger factory. Each get() takes the context and returns a new provider whose getSimCardData
 * reads SIM details from the telephony service.
 */
package lanrabex.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Supplies a reader of the SIM card the TelephonyManager reports. Only values that need no
 * permission are read.
 */
public final class SimCardReaderFactory implements Factory<SimCardDataProvider> {
  public final Provider<Context> contextProvider;

  public SimCardReaderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SimCardDataProvider get() {
    // The context is fetched once per get(), and the returned provider keeps that context for all
    // its later reads.
    final Context context = contextProvider.get();
    return new SimCardDataProvider() {
      @Override
      public SimCardData getSimCardData() {
        // Each call reads the card again; a device without telephony gives an empty list.
        SimCardData data = new SimCardData();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a card in the ready state adds an entry, so the list holds at most one item; an
        // absent, locked or unknown card leaves it empty.
        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
          SimCardInfo info = new SimCardInfo();
          info.simCountryIso = telephonyManager.getSimCountryIso();
          info.simOperatorName = telephonyManager.getSimOperatorName();
          info.networkOperatorName = telephonyManager.getNetworkOperatorName();
          data.add(info);
        }
        return data;
      }
    };
  }
}
