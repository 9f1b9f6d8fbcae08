/*
 * Contract for install-referrer sources: initialize starts the lookup, and results arrive through
 * Callback as a referrer string plus metadata keyed by the three constants.
 */
package lanrabex.referrer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

public interface ReferrerListener {
    String REFERRER_CLICK_TIME_PROPERTY = "referrer_click_time";
    String APP_INSTALL_TIME_PROPERTY = "app_install_time";
    String INSTANT_EXPERIENCE_LAUNCHED = "instant_experience_launched";

    void initialize(@NonNull final Context context, @NonNull final Callback callback);

    interface Callback {
        void onReceived(@NonNull final String referrer, @NonNull final Map<String, String> metadata);
        void onFailed(@NonNull final Throwable exception);
        /**
         * Sent when the referrer service connection drops.
         */
        void onDisconnected();
    }
}
