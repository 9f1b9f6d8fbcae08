/*
 * Takes an HttpURLConnection that has not been sent, sets its method, optional JSON and gzip
 * headers, and writes the body. It then returns the same connection as an HttpConnection, from
 * which the answer is read. Every header is set before getOutputStream, because HttpURLConnection
 * accepts no request properties after output has started.
 */
package ru.pelraro.notify.core.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

/**
 * An opened, not yet sent connection to one URL, as NetworkManager prepares it.
 */
public class ConnectionBuilder {

    public final HttpURLConnection connection;

    public ConnectionBuilder(@NonNull HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Sends the request. A body goes out as JSON when json is set, gzipped with
     * "Content-Encoding: gzip" when gzip is set; a null body sends nothing.
     */
    @NonNull
    public HttpConnection send(@NonNull HttpConnection.Method method, @Nullable byte[] body,
                               boolean json, boolean gzip) throws IOException {
        connection.setRequestMethod(method.name());
        if (body != null) {
            if (json) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            if (gzip) {
                final ByteArrayOutputStream packed = new ByteArrayOutputStream();
                final GZIPOutputStream gzipStream = new GZIPOutputStream(packed);
                gzipStream.write(body);
                // Closing the gzip stream writes its trailer, so the packed bytes are complete
                // only after this call, and body is replaced with the compressed form.
                gzipStream.close();
                body = packed.toByteArray();
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            connection.setDoOutput(true);
            // The fixed length is taken after any gzip step, so it matches the bytes written. The
            // body is streamed with that length instead of in chunks.
            connection.setFixedLengthStreamingMode(body.length);
            final OutputStream stream = connection.getOutputStream();
            try {
                stream.write(body);
            } finally {
                stream.close();
            }
        }
        return new HttpConnection(connection);
    }
}
