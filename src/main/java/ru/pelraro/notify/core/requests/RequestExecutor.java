/*
 * Declares the contract for running a RequestBase and getting the response back as a non-null
 * string. It also covers one-time setup and removing a request by its id.
 */
package ru.pelraro.notify.core.requests;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import lanrabex.core.Initializable;
import ru.pelraro.notify.core.utils.json.JsonParseException;

public interface RequestExecutor extends Initializable {

    @Override
    void initialize();

    @NonNull
    String execute(@NonNull RequestBase request)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
                   IllegalArgumentException, MalformedURLException, JsonParseException;

    /**
     * Same as the single-argument form, plus paginalRequestNumber for requests that are fetched in
     * numbered parts.
     */
    @NonNull
    String execute(@NonNull RequestBase request, int paginalRequestNumber)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            IllegalArgumentException, MalformedURLException, JsonParseException;

    /**
     * Takes the string id of the request to remove.
     */
    void remove(@NonNull String requestId);
}
