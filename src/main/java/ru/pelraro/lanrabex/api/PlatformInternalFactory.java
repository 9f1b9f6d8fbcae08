/*
 * Holds one process-wide message handler in a static volatile field. register replaces any earlier
 * handler, and readers see null until the first register call.
 */
package ru.pelraro.lanrabex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps the handler a platform module passes its messages and tokens to.
 */
public final class PlatformInternalFactory {

    @Nullable
    public static volatile PlatformMessageHandler messageHandler;

    public static void register(@NonNull PlatformMessageHandler handler) {
        messageHandler = handler;
    }
}
