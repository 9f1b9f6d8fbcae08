/*
 * Callback pair for an asynchronous call: onSuccess may carry a null result, while onFailure
 * always carries an exception.
 */
package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gets the result of a call that answers later, or the reason it failed.
 */
public interface OnResultListener<T> {

    void onSuccess(@Nullable T result);

    void onFailure(@NonNull Exception error);
}
