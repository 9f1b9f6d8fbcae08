/*
 * A one-method contract for sending a list of properties; results arrive through UserPropertyApi's
 * listener type.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Sends user properties and reports the result to the listener.
 */
public interface UserPropertyManager {
    void setUserProperty(@NonNull List<UserProperty> properties,
                         @NonNull UserPropertyApi.OnResultListener listener);
}
