/*
 * Broadcast receiver and builder for the library's AlarmManager alarms. Builder fills an explicit
 * intent aimed at this receiver and wraps it in a PendingIntent for scheduling or cancelling.
 * onReceive passes each delivered intent to IntentProcessWorker instead of handling it in place.
 * scheduleNow bypasses AlarmManager and broadcasts the same intent directly.
 */
package ru.pelraro.notify.core.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import lanrabex.session.Logger;
import lanrabex.session.PendingIntentFlags;

/**
 * Receives the library's alarms. The intent's action is a MessageType name; IntentProcessWorker
 * posts it to the core as that message, with the extras as its bundle argument.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    /**
     * Number of alarms received by this process.
     */
    public static volatile int counter;

    @Override
    public void onReceive(Context context, Intent intent) {
        counter++;
        Logger.logVerboseFormat(TAG, "received alarm %s (%d)", intent.getAction(), counter);
        // onReceive runs on the main thread under a short time limit, so the processing is handed
        // off to a worker.
        IntentProcessWorker.enqueue(context, intent);
    }

    /**
     * Describes one alarm. Alarms are told apart by the intent's action only, so scheduling or
     * cancelling a builder affects the alarm with the same action whatever its extras.
     */
    public static class Builder {

        public final Context context;
        /**
         * With background awake mode disabled, alarms do not wake the device up.
         */
        public final boolean awakeDisabled;
        public final Intent intent;
        /**
         * Set directly on the fields; both default to false, which gives a one-shot inexact alarm.
         */
        public boolean repeating;
        public boolean exact;
        /**
         * In milliseconds, since schedule adds these values to elapsedRealtime.
         */
        public long interval;
        public long delay;

        public Builder(@NonNull Context context, boolean awakeDisabled) {
            this.context = context;
            this.awakeDisabled = awakeDisabled;
            // An explicit intent to this receiver; no action is set here, and callers set the
            // action that identifies the alarm.
            this.intent = new Intent(context, AlarmReceiver.class);
        }

        @NonNull
        public Builder putExtra(@NonNull String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        /**
         * Time between two alarms of a repeating one; also the time to the first alarm when no
         * delay is set.
         */
        @NonNull
        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        /**
         * Time to the first alarm.
         */
        @NonNull
        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        /**
         * Sets the alarm, replacing an alarm with the same action.
         */
        public void schedule() {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // With no alarm service, nothing is scheduled and nothing is logged.
            if (alarmManager == null) {
                return;
            }
            PendingIntent operation = buildOperation();
            // ELAPSED_REALTIME counts time since boot, including sleep. Without WAKEUP the alarm
            // fires only when the device is next awake.
            int type = awakeDisabled ? AlarmManager.ELAPSED_REALTIME : AlarmManager.ELAPSED_REALTIME_WAKEUP;
            // A delay of zero or less counts as unset. Example: delay 0 and interval 60000 fire
            // first after 60 s; delay 5000 and interval 60000 fire after 5 s, then every 60 s if
            // repeating.
            long firstDelay = delay > 0 ? delay : interval;
            long triggerAt = SystemClock.elapsedRealtime() + firstDelay;
            // Since Android 12 exact alarms need the user's permission; without it they are inexact.
            boolean exactAllowed = exact
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms());
            if (repeating) {
                if (exactAllowed) {
                    // For a repeating alarm, interval is also the period; setInexactRepeating lets
                    // the system shift and batch the alarms.
                    alarmManager.setRepeating(type, triggerAt, interval, operation);
                } else {
                    alarmManager.setInexactRepeating(type, triggerAt, interval, operation);
                }
            } else if (exactAllowed) {
                alarmManager.setExact(type, triggerAt, operation);
            } else {
                // set is inexact on current Android versions, so a one-shot alarm without exact
                // permission may fire late.
                alarmManager.set(type, triggerAt, operation);
            }
            Logger.logVerboseFormat(TAG, "scheduled alarm: %s in %d ms (repeat: %s, exact: %s)",
                    intent.getAction(), firstDelay, repeating, exactAllowed);
        }

        /**
         * Delivers the alarm's intent at once instead of through the alarm service.
         */
        public void scheduleNow() {
            // The broadcast reaches onReceive just like a fired alarm, but any alarm already
            // scheduled is left unchanged.
            context.sendBroadcast(intent);
        }

        public void cancel() {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Cancelling needs a PendingIntent equal to the scheduled one, so it is built in
                // exactly the same way.
                alarmManager.cancel(buildOperation());
                Logger.logVerboseFormat(TAG, "canceled alarm: %s", intent.getAction());
            }
        }

        @NonNull
        public PendingIntent buildOperation() {
            // Request code 0 for every alarm. FLAG_UPDATE_CURRENT replaces an existing
            // PendingIntent's extras with this builder's, and PendingIntentFlags adds the
            // immutable flag to it.
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntentFlags.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
}
