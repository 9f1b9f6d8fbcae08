/*
 * Lists the two awake settings the library accepts, DEFAULT and DISABLED.
 */
package ru.pelraro.notify.core.api;

/**
 * Whether the library's alarms may wake the device; set through
 * NotificationFactory.setBackgroundAwakeMode.
 */
public enum BackgroundAwakeMode {
    DEFAULT,
    /**
     * Alarms are set without waking the device.
     */
    DISABLED
}
