/*
 * Contract for the network layer. It opens a ConnectionBuilder for a URL, which may fail with
 * IOException or ClientException, reports connectivity, proxy and network name, and reacts to
 * network state or policy changes.
 */
package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import lanrabex.core.Initializable;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ConnectionBuilder;

public interface NetworkManager extends Initializable {
    @NonNull
    ConnectionBuilder getConnectionBuilder(@NonNull String url) throws IOException, ClientException;

    @Override
    void initialize();
    boolean hasNetwork();
    boolean hasProxy();
    @Nullable String getNetworkName();

    void scheduleNetworkStateChange();
    void onNetworkPolicyChanged();
}
