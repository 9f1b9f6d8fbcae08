/*
 * Contract for building alarms through AlarmReceiver.Builder and for cancelling every alarm
 * scheduled so far.
 */
package lanrabex.core;

import ru.pelraro.notify.core.utils.AlarmReceiver;

/**
 * Schedules alarms whose intents come back to the core as the message type named by their
 * action.
 */
public interface AlarmScheduler {
    AlarmReceiver.Builder createBuilder();

    void cancelAll();
}
