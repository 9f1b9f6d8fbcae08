package ru.pelraro.notify.core.api;

import androidx.annotation.Nullable;

import javax.net.ssl.SSLSocketFactory;

/**
 * Lets the application take part in the library's connections to its server; set through
 * NotificationFactory.setNetworkSyncInterceptor.
 */
public interface NetworkSyncInterceptor {
    /**
     * Receives the socket factory a connection would use, which may be null, and returns the one
     * to use instead, or null.
     */
    @Nullable
    SSLSocketFactory getSSLFactory(@Nullable SSLSocketFactory factory);
}
