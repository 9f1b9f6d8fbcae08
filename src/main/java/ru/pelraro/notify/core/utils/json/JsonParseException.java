/*
 * Unchecked, so callers of JsonHelper need not declare it. It wraps either a mismatch message or
 * the underlying parse or reflection error.
 */
package ru.pelraro.notify.core.utils.json;

/**
 * Thrown by JsonHelper when a text is not JSON, or a JSON value does not fit the field it is read
 * into, or an object cannot be written as JSON.
 */
public class JsonParseException extends RuntimeException {

    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(Throwable cause) {
        super(cause);
    }
}
