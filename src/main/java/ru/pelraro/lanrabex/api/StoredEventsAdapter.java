/*
 * Converts the result of a stored-events query into one Bundle per Event and passes the list to a
 * NotificationApi.StoredEventListener. Every value is stored as a string, and a failed query is
 * reported to the same listener as a null list.
 */
package ru.pelraro.lanrabex.api;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.lanrabex.storage.eventsdb.Event;
import ru.pelraro.lanrabex.storage.eventsdb.EventsListener;

public class StoredEventsAdapter implements EventsListener {

    @NonNull
    public final NotificationApi.StoredEventListener listener;

    public StoredEventsAdapter(@NonNull NotificationApiImpl api,
                               @NonNull NotificationApi.StoredEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted(long elapsedTime, @NonNull List<Event> events) {
        // The list is sized to the event count, so an empty query produces an empty list rather
        // than null.
        List<Bundle> result = new ArrayList<>(events.size());

        for (Event event : events) {
            Bundle bundle = new Bundle();

            bundle.putString("key", event.key);
            bundle.putString("value", event.value);
            // The count is stored as text, so receivers parse every key the same way.
            bundle.putString("count", Integer.toString(event.count));

            // The min, max and sum keys are left out when null, so a receiver must allow for them
            // being absent.
            if (event.minValue != null) {
                bundle.putString("min", Long.toString(event.minValue));
            }

            if (event.maxValue != null) {
                bundle.putString("max", Long.toString(event.maxValue));
            }

            if (event.sumValue != null) {
                bundle.putString("sum", Long.toString(event.sumValue));
            }

            bundle.putString("timestamp", Long.toString(event.timestamp));

            result.add(bundle);
        }

        listener.onReceived(result);
    }

    @Override
    public void onError(Exception e) {
        // Null is the only failure signal the listener gets, because the exception itself is
        // dropped.
        listener.onReceived(null);
    }

}
