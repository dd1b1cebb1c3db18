/*
 * Keeps experiment state for one Android view, holding the view weakly and deriving a RuleMatcher
 * by matching the parent's variant against this view's own node. update() builds the new matcher,
 * stores it, updates every child tracker, applies each change's value through the value store,
 * keeps its bindings and posts a layout task to the view. Child trackers come from the
 * CallbackHandler for each trackable ViewGroup child, and refresh and rebuildChildren walk that
 * tree. The values map holds property values this tracker has applied; revertValues writes them
 * back while the updating flag makes onValueChanged ignore the resulting callbacks.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker implements ExperimentState {
    static final String TAG = ViewTracker.class.getSimpleName();

    /**
     * Filled once in the static initializer; entries are looked up by index as log prefixes, JSON
     * keys and binding type names throughout the class.
     */
    private static final String[] strings;

    static {
        // XOR-encoded literals, decoded once at class load
        String[] encoded = new String[] {
            /*0*/ "",
            /*1*/ "",
            /*2*/ "",
            /*3*/ "",
            /*4*/ "",
            /*5*/ "",
            /*6*/ "",
            /*7*/ "",
            /*8*/ "",
            /*9*/ "",
            /*10*/ "",
            /*11*/ "",
            /*12*/ "",
            /*13*/ "",
            /*14*/ "",
            /*15*/ "",
            /*16*/ "",
            /*17*/ "",
            /*18*/ "",
            /*19*/ "",
            /*20*/ "",
            /*21*/ "",
            /*22*/ "",
            /*23*/ "",
            /*24*/ "",
            /*25*/ ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5, so position 7
     * uses the key in case 2; the result is interned, so repeated lookups share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    final PropertyRegistry attrResolver;
    private final WeakReference<View> viewRef;
    private final CallbackHandler context;
    RuleMatcher state;
    private Bindable parentNode;
    private Integer viewIndex;
    private boolean frozen = false;
    /**
     * Maps each property to the value this tracker applied; revertValues, applyAttributeValues and
     * scheduleValue all read it.
     */
    Map<ViewProperty<?, ?, ?>, Object> values;
    /**
     * Set from the new state's hash at the end of every applyState call that gets past the empty
     * check.
     */
    private Integer lastHash = null;
    private List<BindingEntry> bindings = new ArrayList<>();
    private List<ExperimentState> children;
    /**
     * True while revertValues writes values, so the setter callbacks those writes trigger are
     * ignored by onValueChanged.
     */
    boolean updating = false;
    /**
     * Properties whose change is being handled right now; stops onValueChanged re-entering for the
     * same property.
     */
    private Set<ViewProperty<?, ?, ?>> pending = new HashSet<>();
    private final UiTaskDispatcher taskQueue;
    private final ValueStore valueStore;

    public ViewTracker(View view, Bindable parentNode, Integer viewIndex, CallbackHandler context) {
        this.viewRef = new WeakReference<>(view);
        this.parentNode = parentNode;
        this.viewIndex = viewIndex;
        this.values = new HashMap<>();
        this.context = context;
        this.attrResolver = context.getPropertyRegistry();
        this.taskQueue = context.getTaskDispatcher();
        valueStore = context.getValueStore();

        this.children = new ArrayList<>();

        // Starting empty means the first update whose new state is also empty returns early in
        // applyState.
        this.state = RuleMatcher.empty();
    }

    @Override
    public void refresh() {
        // Updating before recollecting means the update cascade reaches the old children, not the
        // new ones.
        update();
        children = collectChildren();
    }

    @Override
    public void rebind(Bindable parentNode, Integer viewIndex) {
        if (!frozen) {
            this.parentNode = parentNode;
            this.viewIndex = viewIndex;
        }
        update();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    /**
     * Returns an empty matcher once the view has been collected; otherwise matches the parent's
     * variant against this view's node plus a request carrying the view and applied values.
     */
    private RuleMatcher buildState() {
        View view = viewRef.get();
        if (view == null) {
            return RuleMatcher.empty();
        }

        RuleMatcher parentState = parentNode.getVariant();
        Attributes node = createNode(view);
        ViewRequest request = new ViewRequest(attrResolver, view, values);
        return parentState.match(node, request);
    }

    @Override
    public void update() {
        applyState(buildState());
    }

    private void applyState(RuleMatcher newState) {
        // With both states empty nothing happens: no log, no child cascade, no layout post, and
        // lastHash stays unchanged.
        if (this.state.isEmpty() && newState.isEmpty()) {
            return;
        }

        // Runs before the assignment below, so the logged count is that of the previous state's
        // changes.
        DebugFileLog.logData(strings[7] + viewIndex + strings[9] + this.state.getChanges().size(), viewRef.get());

        // Must come before the child loop, because each child's buildState reads this tracker's
        // state through parentNode.getVariant().
        this.state = newState;

        for (ExperimentState n : children) {
            n.update();
        }

        for (ViewChange change : this.state.getChanges()) {
            DebugFileLog.logField(strings[8], change);
            valueStore.apply(change.getValue());
        }
        bindings = state.getBindings();

        postLayoutUpdate();
        lastHash = newState.getHash();
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    /**
     * Only children that isTrackable accepts get a tracker, but the index passed on is the child's
     * position in the group, so tracked children at positions 0 and 2 get indices 0 and 2.
     */
    protected List<ExperimentState> collectChildren() {
        List<ExperimentState> list = new ArrayList<>();
        View view = viewRef.get();
        if (view == null) {
            return list;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                if (context.isTrackable(group.getChildAt(i))) {
                    list.add(context.createState(group.getChildAt(i), this, i));
                }
            }
        }
        return list;
    }

    @Override
    public void rebuildChildren() {
        List<ExperimentState> oldChildren = children;
        children = collectChildren();

        // The set holds the whole new subtree; each old child that refresh does not find in it has
        // its values cleared unless it is frozen.
        Set<Bindable> nodes = new HashSet<>();
        collectInto(nodes);

        for (ExperimentState n : oldChildren) {
            n.refresh(false, nodes);
        }
    }

    @Override
    public void collectInto(Set<Bindable> nodes) {
        for (ExperimentState n : children) {
            nodes.add(n);
            n.collectInto(nodes);
        }
    }

    private JSONObject buildJson() {
        taskQueue.checkRunning();

        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        JSONObject json = describeView(view);
        JSONArray propertyStates = attrResolver.collectPropertyValues(view);

        // Edits the property state objects in place before they are put into the result.
        applyAttributeValues(view, propertyStates);

        if (propertyStates.length() == 0) {
            ApptimizeLogger.verboseFixedTag(TAG, strings[5] + view.getClass().getName());
        }

        JSONArray childValues = new JSONArray();
        for (Bindable child : children) {
            childValues.put(child.toJson());
        }
        json.put(strings[3], childValues);
        json.put(strings[4], propertyStates);
        return json;
    }

    /**
     * For each entry, finds the property by the name stored under strings[12] and sets strings[13]
     * to this tracker's applied value if one exists, otherwise to the entry's strings[11] value.
     */
    private void applyAttributeValues(View view, JSONArray propertyStates) {
        for (int i = 0; i < propertyStates.length(); ++i) {
            JSONObject state = propertyStates.getJSONObject(i);
            ViewProperty<?, ?, ?> prop = attrResolver.findProperty(view, state.getString(strings[12]));
            if (values.containsKey(prop)) {
                // Report the value this tracker has applied to the property
                state.put(strings[13], values.get(prop));
            } else {
                state.put(strings[13], state.get(strings[11]));
            }
        }
    }

    @Override
    public RuleMatcher getVariant() {
        return state;
    }

    @Override
    public List<Attributes> getAttributes() {
        View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        // The parent chain's list with this view's node appended last, so nodes run from the root
        // down to this view.
        List<Attributes> list = parentNode.getAttributes();
        list.add(createNode(view));
        return list;
    }

    protected Attributes createNode(View view) {
        // The node is built from the view's class, a fixed name from the table and this tracker's
        // view index.
        return MemberCache.lookup(view.getClass(), strings[25], viewIndex);
    }

    private JSONObject describeView(View view) {
        Point point = ViewUtils.getScreenLocation(view);

        JSONObject rv = new JSONObject();
        // Horizontal position is the view's left edge plus the x of ViewUtils.getScreenLocation;
        // the vertical value below is built the same way from top and y.
        rv.put(strings[18], view.getLeft() + point.x);
        rv.put(strings[20], view.getClass().getName());
        rv.put(strings[22], Attributes.toJsonArray(getAttributes()));
        rv.put(strings[15], getEvents(view));
        rv.put(strings[17], getChildSummary(view));
        rv.put(strings[21], view.getWidth());
        rv.put(strings[24], view.getTop() + point.y);
        rv.put(strings[16], view.getHeight());
        rv.put(strings[19], ViewUtils.isHidden(view));
        if (view instanceof ViewGroup) {
            rv.put(strings[23], ViewUtils.isClipChildren((ViewGroup) view));
        }
        return rv;
    }

    private JSONObject getChildSummary(View view) {
        return new ChildSummary(this, view);
    }

    protected JSONArray getEvents(View view) {
        JSONArray rv = new JSONArray();
        // Clickable views report a single event entry; all other views get an empty array.
        if (view.isClickable()) {
            rv.put(strings[10]);
        }
        return rv;
    }

    @Override
    public void refresh(boolean force, Set<Bindable> nodesWithChangedTrackers) {
        // Frozen trackers are skipped unless forced; children are always refreshed without force,
        // so a frozen child stops the walk down its own branch.
        if (frozen && !force) {
            return;
        }
        if (!nodesWithChangedTrackers.contains(this)) {
            clearValues();
        }

        for (Bindable c : children) {
            c.refresh(false, nodesWithChangedTrackers);
        }
    }

    private void clearValues() {
        // An empty exclusion set means every stored value is checked and written back where it
        // differs.
        revertValues(Collections.<ViewProperty>emptySet());
    }

    // Re-applies the stored values whose properties are not in the given collection
    private void revertValues(Collection<ViewProperty> redelivering) {
        taskQueue.checkThread();

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // Restoring the saved flag rather than false keeps an enclosing revert still marked as
        // updating when calls nest.
        boolean wasUpdating = updating;
        updating = true;
        try {
            if (!values.isEmpty()) {
                for (Map.Entry<ViewProperty<?, ?, ?>, Object> entry : values.entrySet()) {
                    ViewProperty prop = entry.getKey();
                    if (redelivering.contains(prop)) {
                        continue;
                    }
                    // If reading the current value fails, this stays true and the stored value is
                    // written anyway.
                    boolean needRevert = true;
                    try {
                        // A number-aware comparison, so numerically equal values of different
                        // boxed types do not trigger a write.
                        needRevert = !AppUtils.equalsNumberAware(prop.readValue(view), entry.getValue());
                    } catch (PropertyException propertyException) {
                        ApptimizeLogger.warningThrowable(TAG, strings[1] + prop.getName(), propertyException);
                    } catch (JSONException e) {
                        ApptimizeLogger.warningThrowable(TAG, strings[0] + prop.getName(), e);
                    }
                    if (needRevert) {
                        prop.writeValue(view, entry.getValue());
                    }
                }
            }
        } finally {
            updating = wasUpdating;
        }
    }

    /**
     * Throws when called off the main thread; returns without work for properties this tracker
     * never applied or once the view is gone.
     */
    private void scheduleValue(final ViewProperty<?, ?, ?> prop) {
        if (!DeviceUtils.isOnMainThread()) {
            throw new IllegalStateException(strings[6]);
        }
        if (!values.containsKey(prop)) {
            return;
        }
        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        taskQueue.runSynchronously(new PropertyCacheTask(this, prop, view));
    }

    private void postLayoutUpdate() {
        final View view = viewRef.get();
        if (view == null) {
            return;
        }
        taskQueue.postToView(view, new PropertyUpdateTask(this, view));
    }

    @Override
    public void onValueChanged(ViewProperty<?, ?, ?> prop, Method setter) {
        // Ignores callbacks caused by this tracker's own writes and repeated callbacks for a
        // property already being handled.
        if (updating || pending.contains(prop)) {
            return;
        }
        try {
            pending.add(prop);

            if (DebugConfig.verifySetters) {
                MethodCallVerifier.checkMethodCalls(prop, setter);
            }

            // Queues the property's value task first, then recomputes state so the change can feed
            // into rule matching.
            scheduleValue(prop);
            update();
        } finally {
            // Removing in finally keeps a thrown exception from leaving the property blocked for
            // later callbacks.
            pending.remove(prop);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void invokeFirst() {
        // Applies the bindings stored by the last applyState whose type equals strings[14];
        // invokeSecond does the same for strings[2].
        for (BindingEntry binding : bindings) {
            if (binding.getType().equals(strings[14])) {
                valueStore.apply(binding.getValue());
            }
        }
    }

    @Override
    public void invokeSecond() {
        for (BindingEntry binding : bindings) {
            if (binding.getType().equals(strings[2])) {
                valueStore.apply(binding.getValue());
            }
        }
    }

    /**
     * Static entry point that gives other code in the package access to the private revertValues.
     */
    static void revertValuesOf(ViewTracker tracker, Collection collection) {
        tracker.revertValues(collection);
    }
}
