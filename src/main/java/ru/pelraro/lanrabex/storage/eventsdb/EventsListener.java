/*
 * A callback pair for an events query: the events with a count, or the exception.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Receives the result of an events storage query: a count (or size) with the events found, or the
 * failure.
 */
public interface EventsListener {
    void onCompleted(long count, @NonNull List<Event> events);

    void onError(Exception e);
}
