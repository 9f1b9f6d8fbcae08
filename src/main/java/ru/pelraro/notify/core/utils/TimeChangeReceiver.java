package ru.pelraro.notify.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lanrabex.bus.MessageType;
import lanrabex.session.LocalBroadcaster;
import ru.pelraro.notify.core.api.InternalFactory;

public class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        // Time events are ignored until the installation is verified, so nothing is dispatched
        // before then.
        if (!InternalFactory.isInstallationVerified(context)) {
            return;
        }

        Intent timeIntent = null;
        // Time and date changes share one message. A time-zone change also copies the "time-zone"
        // extra. Any other action leaves timeIntent null, and nothing is dispatched.
        switch (intent.getAction()) {
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_DATE_CHANGED:
                timeIntent = new Intent(MessageType.API_DATE_TIME_CHANGED.toString());
                break;
            case Intent.ACTION_TIMEZONE_CHANGED:
                timeIntent = new Intent(MessageType.API_TIME_ZONE_CHANGED.toString());
                timeIntent.putExtra("time-zone", intent.getStringExtra("time-zone"));
                break;
        }

        if (timeIntent != null) {
            LocalBroadcaster.dispatch(context, timeIntent);
        }
    }

}
