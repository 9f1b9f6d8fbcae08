/*
 * Carries the HTTP status of a failed response, so a caller can branch on statusCode instead of
 * parsing the message.
 */
package ru.pelraro.notify.core.utils;

/**
 * The server answered a request with an HTTP status outside 2xx.
 */
public class ServerException extends Exception {

    public final int statusCode;

    public ServerException(int statusCode) {
        super("Server responded with HTTP status " + statusCode);
        this.statusCode = statusCode;
    }
}
