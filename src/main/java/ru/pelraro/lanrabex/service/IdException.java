/*
 * A checked exception carrying either a message or a wrapped cause; PlatformManager.deleteToken
 * throws it.
 */
package ru.pelraro.lanrabex.service;

/**
 * A push platform failed to handle its token or id.
 */
public class IdException extends Exception {

    public IdException(String message) {
        super(message);
    }

    public IdException(Throwable cause) {
        super(cause);
    }
}
