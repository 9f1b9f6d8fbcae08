/*
 * Holds a device's SIM entries as a list and derives comma-joined summary strings from them, read
 * through getValueByField by field kind. Each summary is built on first request by walking the
 * list in order and skipping entries whose source field is null or empty. It is then cached in a
 * volatile field under double-checked locking on this object. An empty list returns an empty
 * string at once and caches nothing. A cached value reflects the list as it was at the first
 * request, and later changes to the list do not reach it.
 */
package lanrabex.sim;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import ru.pelraro.notify.core.utils.AppUtils;

public class SimCardData extends ArrayList<SimCardInfo> {
    /**
     * Per-summary caches, where null means not computed yet. They are volatile so that a value
     * written inside the lock is seen in full by threads that read it outside the lock.
     */
    public volatile String hashedImsiCache;
    public volatile String hashedImeiCache;

    /**
     * Same role as the single-hash caches, but for the doubled hashes.
     */
    public volatile String doubleHashedImsiCache;
    public volatile String doubleHashedImeiCache;

    /**
     * The first field is written by fillSimIsoCountryCodes; the second holds the shared code or an
     * empty string.
     */
    public volatile String simIsoCountryCodesCache;
    public volatile String commonIsoCountryCodeCache;

    public volatile String simStatesCache;
    public volatile String simOperatorsCache;
    public volatile String simOperatorNamesCache;
    public volatile String networkOperatorNamesCache;

    @NonNull
    @Override
    public String toString() {
        // Entries are joined with commas. Each SimCardInfo string is non-empty, so the emptiness
        // check only skips the comma before the first entry. Example: two entries give
        // SimCardData{items='[a,b]'}, where a and b are their strings.
        String itemsStr = "";
        for (SimCardInfo simCardInfo : this) {
            if (!TextUtils.isEmpty(itemsStr)) {
                itemsStr += ",";
            }
            itemsStr += simCardInfo.toString();
        }

        return "SimCardData{" +
                "items='[" + itemsStr + "]'" +
                '}';
    }

    /**
     * Each of the ten enum constants has a case, so the default throw is reached only by a
     * constant added without one. A null field throws NullPointerException from the switch itself.
     */
    public String getValueByField(SimCardField field) {
        switch (field) {
            case HASHED_IMSI: return getHashedImsi();
            case HASHED_IMEI: return getHashedImei();
            case DOUBLE_HASHED_IMSI: return getDoubleHashedImsi();
            case DOUBLE_HASHED_IMEI: return getDoubleHashedImei();
            case SIM_STATES: return getSimStates();
            case SIM_OPERATORS: return getSimOperators();
            case SIM_OPERATOR_NAMES: return getSimOperatorNames();
            case NETWORK_OPERATOR_NAMES: return getNetworkOperatorNames();
            case SIM_ISO_COUNTRY_CODES: return getSimIsoCountryCodes();
            case COMMON_ISO_COUNTRY_CODE: return getCommonIsoCountryCode();
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Example: entries with imsi A, null and B give hash(A),hash(B), and the null entry adds
     * neither a value nor a comma. If no entry has an imsi, the cache becomes the empty string,
     * which is non-null and so is not rebuilt.
     */
    private String getHashedImsi() {
        // Checked before the cache, so an empty list returns without taking the lock or storing a
        // value.
        if (isEmpty()) {
            return "";
        }

        // The first check, made without the lock, avoids synchronizing once the value exists. The
        // second check, inside the lock, stops two threads that both saw null from building the
        // value twice.
        if (hashedImsiCache == null) {
            synchronized (this) {
                if (hashedImsiCache == null) {
                    StringBuilder imsiBuilder = new StringBuilder();
                    for (SimCardInfo simCardInfo : this) {
                        if (!TextUtils.isEmpty(simCardInfo.imsi)) {
                            if (!TextUtils.isEmpty(imsiBuilder)) {
                                imsiBuilder.append(",");
                            }
                            imsiBuilder.append(AppUtils.hash(simCardInfo.imsi));
                        }
                    }
                    hashedImsiCache = imsiBuilder.toString();
                }
            }
        }

        return hashedImsiCache;
    }

    /**
     * Same scheme as the hashed IMSI, applied to the imei field.
     */
    private String getHashedImei() {
        if (isEmpty()) {
            return "";
        }

        if (hashedImeiCache == null) {
            synchronized (this) {
                if (hashedImeiCache == null) {
                    StringBuilder imeiBuilder = new StringBuilder();
                    for (SimCardInfo simCardInfo : this) {
                        if (!TextUtils.isEmpty(simCardInfo.imei)) {
                            if (!TextUtils.isEmpty(imeiBuilder)) {
                                imeiBuilder.append(",");
                            }
                            imeiBuilder.append(AppUtils.hash(simCardInfo.imei));
                        }
                    }
                    hashedImeiCache = imeiBuilder.toString();
                }
            }
        }

        return hashedImeiCache;
    }

    /**
     * Joins raw simState values without hashing. Unlike the other summary getters, it is public.
     */
    public final String getSimStates() {
        if (isEmpty()) {
            return "";
        }

        if (simStatesCache == null) {
            synchronized (this) {
                if (simStatesCache == null) {
                    StringBuilder simStateBuilder = new StringBuilder();
                    for (SimCardInfo simCardInfo : this) {
                        if (!TextUtils.isEmpty(simCardInfo.simState)) {
                            if (!TextUtils.isEmpty(simStateBuilder)) {
                                simStateBuilder.append(",");
                            }
                            simStateBuilder.append(simCardInfo.simState);
                        }
                    }
                    simStatesCache = simStateBuilder.toString();
                }
            }
        }

        return simStatesCache;
    }

    /**
     * Raw simOperator values, joined the same way.
     */
    private String getSimOperators() {
        if (isEmpty()) {
            return "";
        }

        if (simOperatorsCache == null) {
            synchronized (this) {
                if (simOperatorsCache == null) {
                    StringBuilder simOperatorBuilder = new StringBuilder();
                    for (SimCardInfo simCardInfo : this) {
                        if (!TextUtils.isEmpty(simCardInfo.simOperator)) {
                            if (!TextUtils.isEmpty(simOperatorBuilder)) {
                                simOperatorBuilder.append(",");
                            }
                            simOperatorBuilder.append(simCardInfo.simOperator);
                        }
                    }
                    simOperatorsCache = simOperatorBuilder.toString();
                }
            }
        }

        return simOperatorsCache;
    }

    /**
     * Raw simOperatorName values, joined the same way.
     */
    private String getSimOperatorNames() {
        if (isEmpty()) {
            return "";
        }

        if (simOperatorNamesCache == null) {
            synchronized (this) {
                if (simOperatorNamesCache == null) {
                    StringBuilder simOperatorNameBuilder = new StringBuilder();
                    for (SimCardInfo simCardInfo : this) {
                        if (!TextUtils.isEmpty(simCardInfo.simOperatorName)) {
                            if (!TextUtils.isEmpty(simOperatorNameBuilder)) {
                                simOperatorNameBuilder.append(",");
                            }
                            simOperatorNameBuilder.append(simCardInfo.simOperatorName);
                        }
                    }
                    simOperatorNamesCache = simOperatorNameBuilder.toString();
                }
            }
        }

        return simOperatorNamesCache;
    }

    /**
     * Each non-empty imsi is hashed, and the resulting string is hashed again before joining, so
     * each entry contributes hash(hash(imsi)).
     */
    private String getDoubleHashedImsi() {
        if (isEmpty()) {
            return "";
        }

        if (doubleHashedImsiCache == null) {
            synchronized (this) {
                if (doubleHashedImsiCache == null) {
                    StringBuilder imsiBuilder = new StringBuilder();
                    for (SimCardInfo simCardInfo : this) {
                        if (!TextUtils.isEmpty(simCardInfo.imsi)) {
                            if (!TextUtils.isEmpty(imsiBuilder)) {
                                imsiBuilder.append(",");
                            }

                            String hashedObj = AppUtils.hash(simCardInfo.imsi);
                            hashedObj = AppUtils.hash(hashedObj);
                            imsiBuilder.append(hashedObj);
                        }
                    }
                    doubleHashedImsiCache = imsiBuilder.toString();
                }
            }
        }

        return doubleHashedImsiCache;
    }

    /**
     * Same two-step hashing, applied to imei.
     */
    private String getDoubleHashedImei() {
        if (isEmpty()) {
            return "";
        }

        if (doubleHashedImeiCache == null) {
            synchronized (this) {
                if (doubleHashedImeiCache == null) {
                    StringBuilder imeiBuilder = new StringBuilder();
                    for (SimCardInfo simCardInfo : this) {
                        if (!TextUtils.isEmpty(simCardInfo.imei)) {
                            if (!TextUtils.isEmpty(imeiBuilder)) {
                                imeiBuilder.append(",");
                            }

                            String hashedObj = AppUtils.hash(simCardInfo.imei);
                            hashedObj = AppUtils.hash(hashedObj);
                            imeiBuilder.append(hashedObj);
                        }
                    }
                    doubleHashedImeiCache = imeiBuilder.toString();
                }
            }
        }

        return doubleHashedImeiCache;
    }

    /**
     * The lock is held while fillSimIsoCountryCodes writes the cache, so the double check still
     * covers that write.
     */
    private String getSimIsoCountryCodes() {
        if (isEmpty()) {
            return "";
        }

        if (simIsoCountryCodesCache == null) {
            synchronized (this) {
                if (simIsoCountryCodesCache == null) {
                    fillSimIsoCountryCodes();
                }
            }
        }

        return simIsoCountryCodesCache;
    }

    /**
     * Builds the joined country codes by string concatenation and stores them straight into the
     * cache field instead of returning them. It takes no lock itself; getSimIsoCountryCodes is the
     * path that calls it under the lock.
     */
    public final void fillSimIsoCountryCodes() {
        String countryCodes = "";
        for (SimCardInfo simCardInfo : this) {
            if (!TextUtils.isEmpty(simCardInfo.simCountryIso)) {
                if (!TextUtils.isEmpty(countryCodes)) {
                    countryCodes += ",";
                }
                countryCodes += simCardInfo.simCountryIso;
            }
        }

        simIsoCountryCodesCache = countryCodes;
    }

    /**
     * Raw networkOperatorName values, joined the same way.
     */
    private String getNetworkOperatorNames() {
        if (isEmpty()) {
            return "";
        }

        if (networkOperatorNamesCache == null) {
            synchronized (this) {
                if (networkOperatorNamesCache == null) {
                    StringBuilder networkOperatorNameBuilder = new StringBuilder();
                    for (SimCardInfo simCardInfo : this) {
                        if (!TextUtils.isEmpty(simCardInfo.networkOperatorName)) {
                            if (!TextUtils.isEmpty(networkOperatorNameBuilder)) {
                                networkOperatorNameBuilder.append(",");
                            }
                            networkOperatorNameBuilder.append(simCardInfo.networkOperatorName);
                        }
                    }
                    networkOperatorNamesCache = networkOperatorNameBuilder.toString();
                }
            }
        }

        return networkOperatorNamesCache;
    }

    /**
     * Caches the result of findCommonIsoCountryCode under the same double-checked scheme.
     */
    private String getCommonIsoCountryCode() {
        if (isEmpty()) {
            return "";
        }

        if (commonIsoCountryCodeCache == null) {
            synchronized (this) {
                if (commonIsoCountryCodeCache == null) {
                    commonIsoCountryCodeCache = findCommonIsoCountryCode();
                }
            }
        }

        return commonIsoCountryCodeCache;
    }

    /** Код страны, общий для всех сим-карт, или пустая строка, если коды различаются */
    public final String findCommonIsoCountryCode() {
        if (isEmpty()) {
            return "";
        }

        // With a single entry, its code is returned as is, without the emptiness check used when
        // there are several entries.
        if (size() == 1) {
            return get(0).simCountryIso;
        } else {
            String commonCode = null;
            for (SimCardInfo simCardInfo : this) {
                if (!TextUtils.isEmpty(simCardInfo.simCountryIso)) {
                    // The first non-empty code becomes the reference. Entries with empty codes are
                    // ignored, so they never cause a mismatch.
                    if (TextUtils.isEmpty(commonCode)) {
                        commonCode = simCardInfo.simCountryIso;
                    } else if (!commonCode.equalsIgnoreCase(simCardInfo.simCountryIso)) {
                        return "";
                    }
                }
            }

            // When several entries all lack a code, commonCode stays null and is mapped to the
            // empty string.
            return commonCode == null ? "" : commonCode;
        }
    }

    /**
     * Selects which summary getValueByField returns.
     */
    public enum SimCardField {
        HASHED_IMSI,
        HASHED_IMEI,
        SIM_STATES,
        SIM_OPERATORS,
        SIM_OPERATOR_NAMES,
        NETWORK_OPERATOR_NAMES,
        DOUBLE_HASHED_IMSI,
        DOUBLE_HASHED_IMEI,
        SIM_ISO_COUNTRY_CODES,
        COMMON_ISO_COUNTRY_CODE
    }
}
