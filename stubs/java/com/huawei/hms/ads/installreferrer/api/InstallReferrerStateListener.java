// A stand-in for Huawei's install-referrer API (com.huawei.hms.ads.installreferrer), which is not
// served here.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {

    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
