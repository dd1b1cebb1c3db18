/*
 * Builds child states for an AdapterView from its visible rows, giving each row its adapter
 * position rather than its child slot. This matters because rows are recycled as the list scrolls.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

// The state of an AdapterView: its rows are indexed by adapter position, not by child index.
class AdapterViewNode extends ViewTracker {
    private final CallbackHandler handler;

    AdapterViewNode(View view, Bindable parentNode, Integer viewIndex, CallbackHandler handler) {
        super(view, parentNode, viewIndex, handler);
        this.handler = handler;
    }

    @Override
    protected List<ExperimentState> collectChildren() {
        List<ExperimentState> list = new ArrayList<ExperimentState>();
        View view = getViewRef().get();
        // The weak reference may be cleared, or the view may no longer be an AdapterView, and in
        // either case there are no children.
        if (!(view instanceof AdapterView)) {
            return list;
        }
        AdapterView<?> adapterView = (AdapterView<?>) view;
        // Child slot i shows adapter position first + i: with position 10 at the top, the third
        // child, slot 2, gets index 12.
        int first = adapterView.getFirstVisiblePosition();
        for (int i = 0; i < adapterView.getChildCount(); ++i) {
            View child = adapterView.getChildAt(i);
            // Rows that the handler does not track are skipped, and the positions of the rows that
            // remain are unchanged.
            if (handler.isTrackable(child)) {
                list.add(handler.createState(child, this, first + i));
            }
        }
        return list;
    }
}
