/*
 * Holds the per-view experiment states in a weak map, so a state lives only while its view is
 * still reachable. createState picks an adapter-view node for an AdapterView and a plain tracker
 * for any other view, and refreshes a new state once. The constructor registers this handler with
 * the property registry, and its validator checks the calling thread through the UI dispatcher.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

// Creates and keeps the experiment state of each bound view; one state per view, reused when
// the view is bound again.
class CallbackHandler {
    static boolean enabled;

    private final PropertyRegistry propertyRegistry;
    private final UiTaskDispatcher taskDispatcher;
    private final ValueStore valueStore = new ValueStore();
    private final Map<View, ExperimentState> states = new WeakHashMap<View, ExperimentState>();
    private final Validator validator;

    interface Validator {
        void validate();
    }

    CallbackHandler(PropertyRegistry propertyRegistry, final UiTaskDispatcher taskDispatcher) {
        this.propertyRegistry = propertyRegistry;
        this.taskDispatcher = taskDispatcher;
        this.validator = new Validator() {
            @Override
            public void validate() {
                taskDispatcher.checkThread();
            }
        };
        propertyRegistry.setCallbackHandler(this);
    }

    PropertyRegistry getPropertyRegistry() {
        return propertyRegistry;
    }

    UiTaskDispatcher getTaskDispatcher() {
        return taskDispatcher;
    }

    ValueStore getValueStore() {
        return valueStore;
    }

    Validator getValidator() {
        return validator;
    }

    boolean isTrackable(View view) {
        return view != null;
    }

    /**
     * Lookup and insertion both hold the handler's lock, so two threads cannot create two states
     * for one view. A reused state is rebound to its new parent and index but is not refreshed
     * again.
     */
    synchronized ExperimentState createState(View view, Bindable parent, Integer index) {
        ExperimentState state = states.get(view);
        if (state != null) {
            state.rebind(parent, index);
            return state;
        }
        state = view instanceof AdapterView
                ? new AdapterViewNode(view, parent, index, this)
                : new ViewTracker(view, parent, index, this);
        states.put(view, state);
        state.refresh();
        return state;
    }

    synchronized ExperimentState findState(Object view) {
        return states.get(view);
    }
}
