/*
 * Lists the sync modes, of which DEFAULT is the only one.
 */
package ru.pelraro.notify.core.api;

/**
 * How the library syncs with its server; set through NotificationFactory.setNetworkSyncMode.
 */
public enum NetworkSyncMode {
    DEFAULT
}
