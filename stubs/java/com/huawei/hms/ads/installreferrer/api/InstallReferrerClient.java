// A stand-in for Huawei's install-referrer API (com.huawei.hms.ads.installreferrer), which is not
// served here. It only lets lanrabex.referrer.HmsReferrer compile and run: the service is always
// reported as unavailable.
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

public class InstallReferrerClient {

    /**
     * The setup result code for an unavailable service.
     */
    private static final int SERVICE_UNAVAILABLE = 1;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException, IOException {
        throw new IOException("Huawei's install-referrer service is not available");
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
