/*
 * Shows the SDK's public calls from one screen and records each outcome as a line in a shared list
 * for the test runner to print. onCreate takes the core that ExampleApplication set up, registers
 * two listeners that add their own lines later, then runs a code-block test twice and reads a
 * variable. It then sends an event and a metric, sets user attributes and clears them, and sets a
 * user id. The runner waits until the list holds twelve lines: nine are added here in onCreate and
 * three are expected from the listeners.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeCore;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.TargetFilter;
import com.apptimize.ValueKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The example screen: runs a test, reads a variable, tracks events and sets attributes. */
public class ExampleActivity extends Activity {
    /**
     * Synchronized because the listeners add lines while the runner reads the size and iterates
     * over the list after teardown.
     */
    static final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Created once per class load with its name and default, so every activity instance reads the
     * same variable.
     */
    static final ApptimizeVar<String> buttonText = ApptimizeVar.createString("buttonText", "Buy now");

    /** A code-block test: the baseline and one variant. */
    public static class ButtonColorTest extends ApptimizeTest {
        String color;

        @Override
        public void baseline() {
            color = "green";
        }

        public void variation1() {
            color = "blue";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by ExampleApplication.onCreate, which runs before any activity is created.
        ApptimizeCore apptimize = ExampleApplication.apptimize;

        apptimize.addExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                results.add("experiments processed");
            }
        });
        apptimize.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                results.add("enrolled in " + testInfo.getTestName());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                results.add("unenrolled from " + testInfo.getTestName() + ": " + reason);
            }
        });

        ButtonColorTest test = new ButtonColorTest();
        // runTest returns any RuntimeException from the chosen code block instead of throwing it,
        // so the line records both the color and the exception, which may be null.
        RuntimeException thrown = apptimize.runTest("buttonColor", test);
        results.add("runTest(buttonColor) -> color " + test.color + ", thrown " + thrown);
        // Asks for variation1 by name, so the same test object's color is overwritten and recorded
        // again.
        thrown = apptimize.runTestByName(test, "variation1", "buttonColor");
        results.add("runTestByName(variation1) -> color " + test.color + ", thrown " + thrown);

        results.add("getVariableValue(buttonText) -> " + apptimize.getVariableValue(buttonText));

        apptimize.setTypedAttributes("checkout", TargetFilter.CUSTOM_EVENT, Collections.<String, Object>singletonMap("items", 2));
        results.add("tracked event checkout");
        apptimize.recordMetric("revenue", 19.99);
        results.add("recorded metric revenue 19.99");

        apptimize.setScopedValue(ValueKey.USER_ATTRIBUTES, "plan", "premium");
        Map<String, Object> attributes = apptimize.getScopedValues(ValueKey.USER_ATTRIBUTES);
        results.add("user attributes after set -> " + attributes);
        // Reading the scope again after clearScope shows what is left once the attributes are
        // removed.
        apptimize.clearScope(ValueKey.USER_ATTRIBUTES);
        results.add("user attributes after clear -> " + apptimize.getScopedValues(ValueKey.USER_ATTRIBUTES));

        apptimize.setUserId("customer-42");
        results.add("setUserId(customer-42) -> environment " + apptimize.getEnvironmentName());

        results.add("getTestInfos() -> " + apptimize.getTestInfos());
    }
}
