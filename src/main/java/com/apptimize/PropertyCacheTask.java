/*
 * Records a view property's current value in the ViewTracker's shared values map, keyed by the
 * property. run() reads the value once from the view. A PropertyException or JSONException is
 * logged as a warning under the tracker's tag, and in that case nothing is stored.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * A task to cache property values which existed before a test was applied.
 */
class PropertyCacheTask extends Task {
    final ViewTracker viewTracker;
    final ViewProperty<?, ?, ?> property;
    final View view;

    PropertyCacheTask(ViewTracker viewTracker, ViewProperty<?, ?, ?> property, View view) {
        this.viewTracker = viewTracker;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            // Overwrites any earlier entry for this property, unlike PropertyUpdateTask, which
            // keeps the first value it sees.
            viewTracker.values.put(property, property.readValue(view));
        } catch (PropertyException e) {
            ApptimizeLogger.warningFixedTagThrowable(ViewTracker.TAG, MESSAGES[0] + property.getName(), e);
        } catch (JSONException e) {
            ApptimizeLogger.warningFixedTagThrowable(ViewTracker.TAG, MESSAGES[1] + property.getName(), e);
        }
    }

    // strings are stored XOR-ed with a five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The XOR value is picked by character index modulo 5, so the key repeats every five
            // characters, and the result is interned.
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Decoded once when the class loads. Index 0 prefixes property-read failures and index 1
     * prefixes JSON failures.
     */
    private static final String[] MESSAGES = new String[]{decode(""), decode("")};
}
