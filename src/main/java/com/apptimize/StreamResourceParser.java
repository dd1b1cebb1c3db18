/*
 * Turns a response body stream into a typed value: the JSON parser yields one object, and the
 * string-set parser yields the set of an array's strings. Both read the whole stream into memory
 * and decode it with the platform default charset before parsing.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class StreamResourceParser<T> {
    public String fileName;
    public String url;
    public String mimeType;
    public String etag;
    final ConfigClient outer;

    public abstract T parse(InputStream inputStream);

    /**
     * Private, so only classes nested here can extend it; the metadata fields start as null.
     */
    private StreamResourceParser(ConfigClient configClient) {
        this.outer = configClient;
        this.url = null;
        this.fileName = null;
        this.mimeType = null;
        this.etag = null;
    }

    /** Reads the whole body as one JSON object (the metadata document). */
    static final class JsonParser extends StreamResourceParser<JSONObject> {
        JsonParser(ConfigClient client) {
            super(client);
        }

        @Override
        public JSONObject parse(InputStream inputStream) {
            return new JSONObject(new String(CryptoUtils.readAll(inputStream)));
        }
    }

    /** Reads the body as a JSON array of strings. */
    static final class StringSetParser extends StreamResourceParser<Set<String>> {
        StringSetParser(ConfigClient client) {
            super(client);
        }

        @Override
        public Set<String> parse(InputStream inputStream) {
            JSONArray array = new JSONArray(new String(CryptoUtils.readAll(inputStream)));
            // A HashSet collapses duplicate array entries into one element and does not keep array
            // order.
            Set<String> values = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
            return values;
        }
    }
}
