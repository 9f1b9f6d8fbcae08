/*
 * Persisted form of a request: an action type plus the Tag's string value. RequestManager writes
 * these to storage as JSON and reads them back after a restart.
 */
package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import lanrabex.network.Tag;

/**
 * A request as it is saved: its type and its serialized data. RequestHandler turns a request into
 * one and back.
 */
public class ActionDescriptor {

    public enum ActionType {
        INSTANCE,
        EVENTS,
        NOTIFY_INAPP_UPDATE,
        NOTIFY_BANNER_UPDATE,
        CONTENT,
        CALLBACK,
        NOTIFY_PUSH_STATUS,
        NOTIFY_USER_PROPERTY
    }

    public final ActionType type;
    public final String data;

    public ActionDescriptor(@NonNull ActionType type, @NonNull Tag tag) {
        this.type = type;
        this.data = tag.value;
    }

    @NonNull
    public Tag getTag() {
        // Builds a new Tag from the stored string on every call; only the value survives the round
        // trip.
        return new Tag(data);
    }
}
