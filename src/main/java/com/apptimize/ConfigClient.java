/*
 * Each fetch opens a connection with connect and read timeouts, sorts the response into one of
 * four outcomes, then invokes exactly one callback method. Parsing happens inside the try, so a
 * parser exception becomes an error outcome rather than a success. The callback runs outside the
 * try, so an exception thrown by the callback propagates to the caller instead of turning into
 * onError.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.json.JSONObject;

/**
 * HTTP client for the metadata and string-set documents: one GET per call, answered on the
 * calling thread through a ResponseCallback, so a caller can read the outcome right after the call.
 */
class ConfigClient {
    static final String TAG = ConfigClient.class.getSimpleName();

    /**
     * Internal outcome codes; any value other than the first three reaches onError through the
     * switch default.
     */
    private static final int SUCCESS = 0;
    private static final int FAILURE = 1;
    private static final int CANCEL = 2;
    private static final int ERROR = 3;
    // as the image downloads (ImageLoader): a server that never answers fails the fetch
    private static final int TIMEOUT_MILLIS = 15000;

    /** Fetches the metadata document at url; a known digest asks the server for it only if it changed. */
    void fetchConfig(String url, String digest, ResponseCallback<JSONObject> callback) {
        fetch(url, digest, new StreamResourceParser.JsonParser(this), callback);
    }

    /** Fetches the string set published at url. */
    void fetchStrings(String url, ResponseCallback<Set<String>> callback) {
        fetch(url, null, new StreamResourceParser.StringSetParser(this), callback);
    }

    private <T> void fetch(String url, String digest, StreamResourceParser<T> parser, ResponseCallback<T> callback) {
        HttpURLConnection connection = null;
        T result = null;
        int outcome;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // fetchStrings always passes null here, so string sets are always requested without a
            // condition.
            if (digest != null) {
                connection.setRequestProperty("", digest);
            }
            int status = connection.getResponseCode();
            // A 304 is checked before the 2xx test because 304 / 100 is 3, which would otherwise
            // count as a failure.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                outcome = CANCEL;
            } else if (status / 100 != 2) {
                outcome = FAILURE;
            } else {
                // The parser receives the URL, content type and a response header before parsing,
                // so it can use them while reading the stream.
                parser.url = url;
                parser.mimeType = connection.getContentType();
                parser.etag = connection.getHeaderField("");
                result = parser.parse(connection.getInputStream());
                outcome = SUCCESS;
            }
        } catch (Exception e) {
            ApptimizeLogger.debugQuietThrowable(TAG, url, e);
            outcome = ERROR;
        }

        switch (outcome) {
            case SUCCESS:
                // The connection is passed along without being disconnected here, so the callback
                // can still read its headers.
                callback.onSuccess(result, connection);
                break;
            case FAILURE:
                callback.onFailure();
                break;
            case CANCEL:
                callback.onCancel();
                break;
            default:
                callback.onError();
                break;
        }
    }
}
