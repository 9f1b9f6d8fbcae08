/*
 * Callback through which log lines leave the library, split by level, with overloads that also
 * pass a Throwable for error and verbose lines.
 */
package ru.pelraro.notify.core.utils;

/**
 * Receives the library's log lines, one method per level like android.util.Log. Set through
 * NotificationFactory.setLogReceiver; while none is set nothing is logged.
 */
public interface LogReceiver {

    void d(String tag, String message);

    void e(String tag, String message);

    void e(String tag, String message, Throwable t);

    void v(String tag, String message);

    void v(String tag, String message, Throwable t);
}
