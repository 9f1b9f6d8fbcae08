/*
 * Base for server requests. Subclasses supply the host, method name, identifying data and a JSON
 * parser, and may override the path, query params, body and method. execute builds the URL from
 * host, path and encoded params, uses GET when there is no body, checks the status, and parses the
 * text into a response that points back to this request. getId and getSerializedData let a request
 * be keyed and persisted, so it can be rebuilt later.
 */
package ru.pelraro.notify.core.requests;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import lanrabex.network.Identifiable;
import lanrabex.network.RequestParams;
import lanrabex.network.Tag;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.ServerException;
import ru.pelraro.notify.core.utils.json.JsonParseException;

/**
 * One HTTP call to the server. execute() sends it to getRequestUrl() and parses the answer into
 * the request's response class. Its id and serialized data let RequestManager keep it until it is
 * done.
 */
public abstract class RequestBase<T extends ResponseBase> {
    public final Context context;
    public final NetworkManager networkManager;
    public final NotifyModule.CoreState coreState;

    /**
     * Set by the executor before the request is sent.
     */
    public volatile int paginalRequestNumber;

    /**
     * The URL the last execute() went to; null before that.
     */
    @Nullable
    public volatile String url;

    public RequestBase(@NonNull Context context, @NonNull NetworkManager networkManager, @NonNull NotifyModule.CoreState coreState) {
        this.context = context;
        this.networkManager = networkManager;
        this.coreState = coreState;
    }

    @Nullable
    public abstract String getApiHost();

    public abstract String getMethodName();

    public abstract Identifiable getRequestData();

    public abstract Tag getSerializedData() throws JsonParseException;

    public abstract T parseJsonAnswer(String answer) throws JsonParseException;

    @NonNull
    public String getApiPath() {
        return getMethodName();
    }

    @NonNull
    public String getApiNameForStatistics() {
        return getMethodName();
    }

    /**
     * The id comes from getRequestData, so two requests with equal data share an id, and
     * RequestManager keeps only the latest one under it.
     */
    public String getId() {
        return getRequestData().getId();
    }

    /**
     * Passed straight to ConnectionBuilder.send together with the body and postGzipData.
     */
    public boolean postJsonData() {
        return false;
    }

    public boolean postGzipData() {
        return false;
    }

    /**
     * The body; a request without one (null) is sent as GET.
     */
    @Nullable
    public byte[] getPostData() throws ClientException {
        return null;
    }

    /**
     * The method a request with a body is sent with.
     */
    public HttpConnection.Method getHttpMethod() {
        // Ignored when getPostData returns null, because execute then always sends GET.
        return HttpConnection.Method.POST;
    }

    /**
     * The default is an empty RequestParams; buildRequestUrl starts the query from its baseUrl and
     * then appends its entries.
     */
    public RequestParams getMethodParams() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return new RequestParams();
    }

    public String getRequestUrl() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return buildRequestUrl();
    }

    /**
     * Host and API path, then the method params as the query, e.g. "https://host/api/x?a=1&b=2".
     */
    @NonNull
    public String buildRequestUrl() throws UnsupportedEncodingException,
            NoSuchAlgorithmException, IllegalArgumentException {
        final RequestParams methodParams = getMethodParams();
        // The query starts with baseUrl, so a non-empty baseUrl gets an "&" before the first
        // param, e.g. baseUrl "v=2" with a=1 gives "v=2&a=1".
        final StringBuilder query = new StringBuilder(methodParams.baseUrl);
        for (Map.Entry<String, String> param : methodParams.entrySet()) {
            addUrlParam(query, param.getKey(), param.getValue());
        }
        return getApiHost() + getApiPath() + (query.length() == 0 ? "" : "?" + query);
    }

    /**
     * Appends "key=value", URL-encoded and after an "&" unless the query is still empty. A null
     * value is written empty.
     */
    public final void addUrlParam(@NonNull StringBuilder query, @NonNull String key, @Nullable String value) throws UnsupportedEncodingException {
        if (query.length() != 0) {
            query.append('&');
        }
        // URLEncoder does form encoding, so a space becomes "+" and "a&b" becomes "a%26b".
        query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * Sends the request and parses the answer. An HTTP status outside 2xx throws ServerException
     * with that status, an answer that cannot be parsed throws ClientException.
     */
    @NonNull
    public T execute() throws NoSuchAlgorithmException, IllegalArgumentException, ClientException, ServerException, IOException {
        final String requestUrl = getRequestUrl();
        // Stored before sending, so the URL is known even when the send or the parsing throws.
        url = requestUrl;
        // getPostData is called once, and the same array both decides the method and is sent.
        final byte[] postData = getPostData();
        final HttpConnection connection = networkManager.getConnectionBuilder(requestUrl).send(
                postData == null ? HttpConnection.Method.GET : getHttpMethod(),
                postData, postJsonData(), postGzipData());
        try {
            // Reading the status may throw IOException; the finally block still disconnects.
            final int statusCode = connection.getResponseCode();
            // Example: 204 goes on to parsing, while 304 or 500 throws ServerException with that
            // status and the body is never read.
            if (statusCode < 200 || statusCode >= 300) {
                throw new ServerException(statusCode);
            }
            final T response = readAnswer(connection);
            // Linked back so that whoever receives the response, such as a SERVER_ACTION_RESULT
            // handler, can reach the request that produced it.
            response.request = this;
            return response;
        } finally {
            // Runs on success, on a server error and on a parse failure alike, after the body has
            // been read.
            connection.disconnect();
        }
    }

    /**
     * Parses the answer text with parseJsonAnswer.
     */
    @NonNull
    public T readAnswer(@NonNull HttpConnection connection) throws IOException, ClientException {
        try {
            return parseJsonAnswer(connection.readString());
        } catch (JsonParseException error) {
            // Parse errors are rewrapped so callers see a single ClientException type; an
            // IOException from reading passes through unchanged.
            throw new ClientException(error);
        }
    }
}
