/*
 * Implements AlarmScheduler on top of Android's AlarmManager. createBuilder hands out
 * AlarmReceiver builders set up from the shared network config, and cancelAll removes alarms that
 * target AlarmReceiver.
 */
package ru.pelraro.notify.core.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import javax.inject.Inject;

import lanrabex.core.AlarmScheduler;
import lanrabex.session.Logger;
import lanrabex.session.PendingIntentFlags;
import ru.pelraro.notify.core.utils.AlarmReceiver;
import ru.pelraro.notify.core.utils.AppUtils;

public class AlarmSchedulerImpl implements AlarmScheduler {

    public final Context context;

    public final NotifyModule.NetworkConfig config;

    @Inject
    public AlarmSchedulerImpl(@NonNull Context context, @NonNull NotifyModule.NetworkConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public AlarmReceiver.Builder createBuilder() {
        // Background awake is off only when the mode is exactly DISABLED; DEFAULT or any other
        // mode passes false to the builder.
        boolean awakeDisabled = config.backgroundAwakeMode == BackgroundAwakeMode.DISABLED;
        // reading the field makes sure AlarmReceiver is initialized
        int counter = AlarmReceiver.counter;
        return new AlarmReceiver.Builder(context, awakeDisabled);
    }

    @Override
    public void cancelAll() {
        Context context = this.context;
        // reading the field makes sure AlarmReceiver is initialized
        int counter = AlarmReceiver.counter;
        // An explicit intent for AlarmReceiver with no action and no extras, so it is matched by
        // component alone.
        Intent intent = new Intent(context, AlarmReceiver.class);
        Logger.logVerboseFormat(
                "AlarmBuilder",
                "build %s (extras: %s, shift: %s, repeat: %s, update: %s)",
                intent,
                AppUtils.describeBundle(intent.getExtras()),
                Boolean.TRUE,
                Boolean.FALSE,
                Boolean.TRUE
        );
        // Request code 0 with FLAG_UPDATE_CURRENT, plus whatever addImmutableFlag adds, gives the
        // PendingIntent that AlarmManager.cancel compares against registered alarms. Only alarms
        // set with an equal intent and the same request code are removed.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        String action = intent.getAction();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        // getSystemService can return null; then nothing is cancelled and no cancel log is
        // written.
        if (alarmManager != null) {
            alarmManager.cancel(broadcast);
            Logger.logVerboseFormat("AlarmReceiver", "canceled alarm: %s", action);
        }
    }
}
