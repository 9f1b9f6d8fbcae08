/*
 * Receives incoming push data and token changes from a platform module.
 */
package ru.pelraro.lanrabex.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * What a platform module calls when its push service delivers a message or a new token.
 */
public interface PlatformMessageHandler {

    /**
     * messageId may be null while data is non-null, so a handler cannot count on the id to
     * identify a message.
     */
    void onMessageReceived(@NonNull Context context, @Nullable String messageId, @NonNull Map<String, String> data);

    void onNewToken(@NonNull Context context, @NonNull String token);
}
