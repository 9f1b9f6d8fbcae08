/*
 * Exception whose message and cause are both required and passed straight to Exception.
 */
package ru.pelraro.notify.core.utils;

/**
 * A silently handled exception together with the message it was reported with.
 */
public class SmartException extends Exception {

    public SmartException(String message, Throwable cause) {
        super(message, cause);
    }
}
