/*
 * Holds the instance data sent with a request, unpacking two optional pairs into separate fields.
 * Its id is built from all six values.
 */
package ru.pelraro.lanrabex.requests;

import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.Locale;

import lanrabex.network.Identifiable;
import ru.pelraro.notify.core.utils.Gsonable;

class InstanceRequestData implements Gsonable, Identifiable {

    public final String referrer;
    public final Long installTimestamp;
    public final String pushToken;
    public final String lastUserId;
    public final Long lastUserLoginTimestamp;
    public final String instanceSecret;

    /**
     * A null pair leaves both of its fields null. Otherwise the pair's first and second members
     * are stored as they are.
     */
    public InstanceRequestData(
            @Nullable Pair<String, Long> referrerWithInstallTimestamp,
            @Nullable Pair<String, Long> lastUserWithLoginTimestamp,
            @Nullable String pushToken,
            @Nullable String instanceSecret) {
        if (referrerWithInstallTimestamp == null) {
            this.referrer = null;
            this.installTimestamp = null;
        } else {
            this.referrer = referrerWithInstallTimestamp.first;
            this.installTimestamp = referrerWithInstallTimestamp.second;
        }
        this.pushToken = pushToken;
        if (lastUserWithLoginTimestamp == null) {
            this.lastUserId = null;
            this.lastUserLoginTimestamp = null;
        } else {
            this.lastUserId = lastUserWithLoginTimestamp.first;
            this.lastUserLoginTimestamp = lastUserWithLoginTimestamp.second;
        }
        this.instanceSecret = instanceSecret;
    }

    /**
     * Leaves every field null.
     */
    private InstanceRequestData() {
        this.referrer = null;
        this.pushToken = null;
        this.installTimestamp = null;
        this.lastUserId = null;
        this.lastUserLoginTimestamp = null;
        this.instanceSecret = null;
    }

    @Override
    public String getId() {
        // Null values print as "null", so an empty instance yields
        // "instance_null_null_null_null_null_null". The order here differs from the field order:
        // pushToken comes before installTimestamp.
        return String.format(Locale.US, "instance_%s_%s_%s_%s_%s_%s", referrer, pushToken, installTimestamp,
                lastUserId, lastUserLoginTimestamp, instanceSecret);
    }
}
