package com.lanravo.model;

import com.lanravo.Lanravo;
import com.lanravo.util.Timber;

import java.io.InputStreamReader;

import okhttp3.Response;

public class Error {

    public String name;
    public String message;
    public String param;

    /**
     * Returns the first element of a JSON array of errors, or null when the body is empty, an
     * empty array, or unreadable; parse failures are logged, not thrown. The body is peeked, so
     * the caller can still read it.
     */
    public static Error fromResponse(Response response) {
        Error[] err;
        Error myError = null;
        try {
            err = Lanravo.GSON.fromJson(new InputStreamReader(response.peekBody(Long.MAX_VALUE).byteStream()), Error[].class);
            if (err != null && err.length > 0) myError = err[0];
        } catch (Exception e) {
            Timber.e("Error reading response", e);
        }
        return myError;
    }
}
