package ru.pelraro.notify.core.ui.notifications;

/**
 * Kind of a notification.
 */
public enum NotificationKind {
    /**
     * NotificationConfig.getType returns one of these for each notification.
     */
    SMS_CODE,
    CONTENT
}
