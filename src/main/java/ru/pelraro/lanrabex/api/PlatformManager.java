/*
 * Puts a push platform behind one interface. It covers availability and status checks, a sender
 * id, an advertising id, token fetching through a listener and direct token deletion. Every call
 * except getName needs a Context.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import ru.pelraro.lanrabex.service.IdException;
import ru.pelraro.notify.core.api.OnResultListener;

/**
 * A push platform (Firebase, Huawei, ...). The app or a platform module supplies one; NotifyModule
 * picks the one to use, or PlatformManagerResolver.StubPlatformManager when there is none.
 */
public interface PlatformManager {

    boolean isPlatformAvailable(@NonNull Context context);

    /**
     * The platform's sender id, or null when it has none.
     */
    @Nullable
    String getId(@NonNull Context context);

    /**
     * The lookup can throw IOException, and it may also return null.
     */
    @Nullable
    String getAdvertisingId(@NonNull Context context) throws IOException;

    /**
     * Asks the platform for a push token for the sender; the listener gets it or the failure.
     */
    void getToken(@NonNull Context context, @NonNull String tokenSenderId, @NonNull OnResultListener<String> listener);

    /**
     * Unlike getToken, deletion does not use a listener: it reports failure by throwing
     * IdException.
     */
    void deleteToken(@NonNull Context context) throws IdException;

    void enable(@NonNull Context context);

    /**
     * Why the platform is or is not available, in the platform's words; may be null.
     */
    @Nullable
    String getStatus(@NonNull Context context);

    /**
     * "firebase", "huawei", or "unknown" for the stub.
     */
    @NonNull
    String getName();
}
