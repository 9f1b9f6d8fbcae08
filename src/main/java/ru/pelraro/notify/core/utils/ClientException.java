/*
 * Exception for a request that fails before it reaches the server or while its answer is read; it
 * carries an ErrorType, whose only value is DEFAULT.
 */
package ru.pelraro.notify.core.utils;

/**
 * A request failed on the client side: its data could not be prepared or its answer could not be
 * read.
 */
public class ClientException extends Exception {

    public enum ErrorType {
        DEFAULT
    }

    public final ErrorType errorType;

    public ClientException(String message, ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    /**
     * When a cause is wrapped, the ErrorType is always DEFAULT and the message is taken from the
     * cause.
     */
    public ClientException(Throwable cause) {
        super(cause);
        this.errorType = ErrorType.DEFAULT;
    }
}
