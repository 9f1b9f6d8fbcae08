/*
 * Declares single and list forms of sending user properties. Both report through the nested
 * listener, which has a success callback and a failure callback carrying the cause.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Sending user properties to the server; the result comes back to the listener.
 */
public interface UserPropertyApi {

    void setUserProperty(@NonNull UserProperty userProperty,
                         @NonNull OnResultListener onResultListener);

    void setUserProperty(@NonNull List<UserProperty> userProperties,
                         @NonNull OnResultListener onResultListener);

    interface OnResultListener {
        void onSuccess();

        void onFailed(@NonNull Throwable error);
    }
}
