/*
 * A record of one in-app message's show times, stored as JSON. The list starts empty; the private
 * constructor serves deserialization, and the public one sets the limit.
 */
package ru.pelraro.lanrabex.logic.storage.inapp;

import java.util.LinkedList;

import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Show history of an in-app message: the times (ms) of its last shows, at most limit of them
 * (0 means no limit).
 */
public class NotifyFireHandlerData implements Gsonable {
    public int limit;
    public LinkedList<Long> timestamps = new LinkedList<>();

    private NotifyFireHandlerData() {
        /* required by JsonHelper */
    }

    public NotifyFireHandlerData(int limit) {
        this.limit = limit;
    }
}
