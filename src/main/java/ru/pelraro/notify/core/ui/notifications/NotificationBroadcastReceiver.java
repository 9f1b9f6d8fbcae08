package ru.pelraro.notify.core.ui.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lanrabex.session.LocalBroadcaster;
import lanrabex.session.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("NotifyReceiver", "onReceive intent=" + intent);
        // Only intents that carry an action are forwarded; null or action-less intents are logged
        // and dropped.
        if (intent != null && intent.getAction() != null) {
            LocalBroadcaster.dispatch(context, intent);
        }
    }
}
