/*
 * A JSON fragment built in its constructor: a child count for a ViewGroup, nothing for any other
 * view.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

// The part of a view's description that summarizes its children.
class ChildSummary extends JSONObject {
    ChildSummary(ViewTracker tracker, View view) {
        if (view instanceof ViewGroup) {
            put("", ((ViewGroup) view).getChildCount());
        }
    }
}
