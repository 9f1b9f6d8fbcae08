/*
 * Receives the install-referrer broadcast, logs its "referrer" extra and re-sends it inside the
 * app as an INSTALL_REFERRER_RECEIVED event under the key "install_referrer".
 */
package ru.pelraro.lanrabex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lanrabex.bus.MessageType;
import lanrabex.session.LocalBroadcaster;
import lanrabex.session.Logger;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent ends the call silently. A missing extra is not checked, so a
        // null referrer is logged and forwarded unchanged.
        if (context == null || intent == null) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        Logger.logVerboseFormat(
                "InstallReferrerReceiver",
                "install referrer received: %s",
                referrer
        );
        Intent event = new Intent(MessageType.INSTALL_REFERRER_RECEIVED.name());
        event.putExtra("install_referrer", referrer);
        LocalBroadcaster.dispatch(context, event);
    }
}
