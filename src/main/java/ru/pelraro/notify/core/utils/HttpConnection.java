/*
 * Reads the answer to a request already sent through ConnectionBuilder: the status code, the raw
 * stream or the whole body as text, and disconnect all go to the same HttpURLConnection.
 */
package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A request that has been sent: its answer is read from here. ConnectionBuilder makes it.
 */
public class HttpConnection {

    public enum Method { GET, POST, PUT }

    public final HttpURLConnection connection;

    public HttpConnection(@NonNull HttpURLConnection connection) {
        this.connection = connection;
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @NonNull
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    /**
     * The whole answer body as UTF-8 text.
     */
    @NonNull
    public String readString() throws IOException {
        // For an error status, HttpURLConnection throws here instead of returning the error body.
        final InputStream stream = getInputStream();
        try {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at end of stream. The bytes are decoded
            // only once, at the end, so a multi-byte UTF-8 character split across two chunks stays
            // intact.
            while ((count = stream.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return body.toString("UTF-8");
        } finally {
            stream.close();
        }
    }

    public void disconnect() {
        connection.disconnect();
    }
}
