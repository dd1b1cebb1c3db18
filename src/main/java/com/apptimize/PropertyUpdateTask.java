/*
 * Applies the tracker's current property specs to one view. It first resolves each spec name to a
 * property of the view and passes that set to ViewTracker.revertValuesOf(). It then reads each
 * property, records the first value seen in the tracker's shared values map, and writes the spec
 * value only where it differs. The tracker's updating flag is set around each read and write and
 * then restored to its prior value. A layout is requested if anything was written.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * A task to apply updated property values to a single view.
 */
class PropertyUpdateTask extends Task {
    final ViewTracker viewTracker;
    final View view;

    PropertyUpdateTask(ViewTracker viewTracker, View view) {
        this.viewTracker = viewTracker;
        this.view = view;
    }

    @Override
    public void run() {
        boolean changed = false;
        boolean test = CallbackHandler.enabled;

        // resolve the view's properties named by the state's specs
        Set<ViewProperty<?, ?, ?>> properties = new HashSet<ViewProperty<?, ?, ?>>();
        for (PropertySpec spec : viewTracker.state.getSpecs()) {
            ViewProperty<?, ?, ?> property = viewTracker.attrResolver.findProperty(view, spec.getName());
            if (property != null) {
                properties.add(property);
            }
            if (test) {
                break;
            }
        }
        ViewTracker.revertValuesOf(viewTracker, properties);

        for (PropertySpec spec : viewTracker.state.getSpecs()) {
            ViewProperty property = viewTracker.attrResolver.findProperty(view, spec.getName());
            if (property == null) {
                ApptimizeLogger.warning(ViewTracker.TAG, String.format(MESSAGES[1], view.toString(), spec.getName()));
                if (!test) {
                    continue;
                }
            }

            // The prior flag is saved instead of reset to false, so a nested update still sees the
            // outer value when the finally block restores it.
            boolean oldUpdating = viewTracker.updating;
            viewTracker.updating = true;
            try {
                Object origValue = property.readValue(view);
                // Only the first value recorded is kept, so a later run never replaces the stored
                // original with an already applied value.
                if (!viewTracker.values.containsKey(property)) {
                    viewTracker.values.put(property, origValue);
                }
                // The write happens, and changed is set, only when the current value and the spec
                // value differ.
                boolean match = AppUtils.equalsNullSafe(origValue, spec.getValue());
                if (!match) {
                    property.writeValue(view, spec.getValue());
                    changed = true;
                }
            } catch (PropertyException e) {
                ApptimizeLogger.warningFixedTagThrowable(ViewTracker.TAG, MESSAGES[0] + property.getName(), e);
            } catch (JSONException e) {
                ApptimizeLogger.warningFixedTagThrowable(ViewTracker.TAG, MESSAGES[2] + property.getName(), e);
            } finally {
                viewTracker.updating = oldUpdating;
            }
            if (test) { break; }
        }

        // A run where every spec already matched may store originals yet write nothing, and then
        // no layout is requested.
        if (!viewTracker.values.isEmpty() && changed) {
            view.requestLayout();
        }
    }

    // strings are stored XOR-ed with a five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Index 1 is a String.format pattern taking the view's text and the spec name.
     */
    private static final String[] MESSAGES = new String[]{decode(""), decode(""), decode("")};
}
