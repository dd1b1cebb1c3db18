/*
 * Builds a JSON-to-URI converter that also enqueues every URI it produces, so converting a value
 * schedules that resource. reverse rebuilds the JSON under the same key without enqueueing
 * anything.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

class ConverterFactory {
    // The converter of an image value that records the URI the value refers to.
    static Converter<JSONObject, URI> create(final RequestQueue queue) {
        return new Converter<JSONObject, URI>() {
            @Override
            public URI convert(JSONObject source) {
                // A malformed URI string becomes a PropertyException; a missing key throws from
                // getString, which is not caught here.
                try {
                    URI uri = new URI(source.getString(""));
                    // Enqueued before returning, so every convert call adds the URI; duplicates
                    // are not filtered here.
                    queue.add(uri);
                    return uri;
                } catch (URISyntaxException e) {
                    throw new PropertyException(e);
                }
            }

            @Override
            public JSONObject reverse(URI target) {
                JSONObject json = new JSONObject();
                json.put("", target.toString());
                return json;
            }

            @Override
            public Class<JSONObject> getSourceType() {
                return JSONObject.class;
            }

            @Override
            public Class<URI> getTargetType() {
                return URI.class;
            }
        };
    }
}
