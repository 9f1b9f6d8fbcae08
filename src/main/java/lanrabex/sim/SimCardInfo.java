/*
 * Plain mutable holder for the values of one SIM slot. Every field is public and is null until it
 * is assigned.
 */
package lanrabex.sim;

import androidx.annotation.NonNull;

public class SimCardInfo {
    public String subscriberId;
    public String imsi;
    public String imei;
    public String simCountryIso;
    public String simOperator;
    public String simOperatorName;
    public String simPhoneNumber;
    public String simState;
    public String networkOperatorName;

    @NonNull
    @Override
    public String toString() {
        // The string covers subscriberId, imsi, imei, country, phone number and state. It leaves
        // out simOperator, simOperatorName and networkOperatorName.
        return "SimCardData{" +
                "subscriberId='" + subscriberId + '\'' +
                ", imsi='" + imsi + '\'' +
                ", imei='" + imei + '\'' +
                ", simCountryIso='" + simCountryIso + '\'' +
                ", simPhoneNumber='" + simPhoneNumber + '\'' +
                ", simState='" + simState + '\'' +
                '}';
    }
}
