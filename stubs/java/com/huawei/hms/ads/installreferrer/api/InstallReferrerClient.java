// A stand-in for Huawei's install-referrer API (com.huawei.hms.ads.installreferrer), which is not
// served here. It stands in for the store's service on the device: by default the service is
// reported as unavailable; once a test has given it the referrer details the store would hold, the
// connection succeeds and getInstallReferrer returns them until the connection is ended.
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

public class InstallReferrerClient {

    /**
     * The setup result codes for a connected and an unavailable service.
     */
    private static final int OK = 0;
    private static final int SERVICE_UNAVAILABLE = 1;

    /**
     * What the store holds for this installation; null while the store has nothing to give.
     */
    private static volatile ReferrerDetails storeDetails;

    /**
     * Only a test calls this, to play the store that knows how the app was installed.
     */
    public static void setStoreDetails(ReferrerDetails details) {
        storeDetails = details;
    }

    /**
     * Whether this client is connected to the store's service.
     */
    private boolean connected;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Calls the listener at once on the calling thread and never reports a disconnection. Huawei's
     * client answers only after binding to the store's service.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        connected = storeDetails != null;
        listener.onInstallReferrerSetupFinished(connected ? OK : SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException, IOException {
        ReferrerDetails details = storeDetails;
        if (!connected || details == null) {
            throw new IOException("Huawei's install-referrer service is not connected");
        }
        return details;
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
