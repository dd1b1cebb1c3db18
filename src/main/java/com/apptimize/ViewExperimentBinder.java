/*
 * Binds an experiment state to a subject describing an activity, a view host or an object, plus
 * the variant matched for that subject. Each factory builds the subject via SubjectFactory, and
 * the constructor validates, resolves the variant, creates the state from the root view and this
 * binder, then refreshes it. Updates replace the subject before re-resolving, and each
 * re-resolution refreshes the experiment.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ViewExperimentBinder implements Bindable {
    // Stored XOR-encoded and decoded when the class loads.
    private static final String[] labels = {
            decode(""), decode(""), decode("")
    };
    public final ExperimentState experiment;
    private static final String className = ViewExperimentBinder.class.getSimpleName();

    private Attributes subject;
    private RuleMatcher variant;

    /**
     * Undoes a per-character XOR whose key cycles through five values by position, then interns
     * the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The variant is resolved before createState receives this, so the handler sees a binder whose
     * subject and variant are already set.
     */
    private ViewExperimentBinder(Attributes subject, View rootView, RuleMatcher variant, CallbackHandler callbackHandler) {
        callbackHandler.getValidator().validate();
        this.subject = subject;
        this.variant = resolveVariant(variant);
        this.experiment = callbackHandler.createState(rootView, this, null);
        this.experiment.refresh();
    }

    public static ViewExperimentBinder forActivity(Activity activity, RuleMatcher variant, CallbackHandler callbackHandler) {
        Attributes subject = SubjectFactory.create(labels[2], activity.getClass(), null);
        return new ViewExperimentBinder(subject, ViewUtils.getRootView(activity), variant, callbackHandler);
    }

    public static ViewExperimentBinder forView(ViewHost viewHost, Activity activity, View rootView, RuleMatcher variant, CallbackHandler callbackHandler) {
        // The subject records both the host owner's class and the activity's class.
        Attributes subject = SubjectFactory.create(labels[0], viewHost.getOwner().getClass(), activity.getClass());
        return new ViewExperimentBinder(subject, rootView, variant, callbackHandler);
    }

    public static ViewExperimentBinder forObject(Object obj, View rootView, Integer instanceNumber, RuleMatcher variant, CallbackHandler callbackHandler) {
        Attributes subject = SubjectFactory.create(labels[1], obj.getClass(), null, instanceNumber);
        ViewExperimentBinder result = new ViewExperimentBinder(subject, rootView, variant, callbackHandler);
        // Object binders freeze their experiment right after the constructor's initial refresh.
        result.experiment.freeze();
        return result;
    }

    /**
     * Matches against whatever subject is current, so callers must set the subject first.
     */
    private RuleMatcher resolveVariant(RuleMatcher variant) {
        return variant.match(getSubject(), new NullResolver());
    }

    @Override
    public RuleMatcher getVariant() {
        return variant;
    }

    @Override
    public void collectInto(Set<Bindable> result) {
        result.add(experiment);
        experiment.collectInto(result);
    }

    @Override
    public JSONObject toJson() {
        return getExperimentJson();
    }

    private JSONObject getExperimentJson() {
        return experiment.toJson();
    }

    @Override
    public List<Attributes> getAttributes() {
        List<Attributes> subjects = new ArrayList<Attributes>();
        subjects.add(getSubject());
        return subjects;
    }

    private Attributes getSubject() {
        return subject;
    }

    public void updateSubject(Attributes subject, RuleMatcher ruleMatcher) {
        this.subject = subject;
        updateVariant(ruleMatcher);
    }

    /**
     * Refreshes the experiment so it reflects the newly resolved variant.
     */
    public void updateVariant(RuleMatcher matcher) {
        this.variant = resolveVariant(matcher);
        experiment.refresh();
    }

    @Override
    public void refresh(boolean includeSubViews, Set<Bindable> dest) {
        experiment.refresh(true, dest);
    }
}
