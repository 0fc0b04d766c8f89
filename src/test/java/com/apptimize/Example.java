/*
 * Runs the controller end to end as a host would, printing each result. It stores a spec choosing
 * blueButton, runs the ButtonColor test, reads one stored and one absent variable, records an
 * event and prints the event log. The run listener is called on a pool thread, so the final flush
 * keeps the test alive until its line is printed.
 */
package com.apptimize;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the library as a host app would: mvn -q test -Dtest=Example
 * Robolectric stands in for the device and gives the application context.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Its public no-argument methods are the variants; the stored spec picks blueButton by name.
     */
    public static class ButtonColor implements ApptimizeTest {
        public void baseline() {
            System.out.println("ran baseline: grey button");
        }

        public void blueButton() {
            System.out.println("ran variant blueButton: blue button");
        }
    }

    @Test
    public void run() {
        // Sends Robolectric's log output to standard out, so the library's log lines appear among
        // the prints.
        ShadowLog.stream = System.out;
        final ServiceHolder callbacks = new ServiceHolder();
        final ExperimentController controller = new ExperimentController(new ExperimentStore(callbacks),
                new RuntimeState(), new Environment(new ConfigSnapshot(new Properties())),
                RuntimeEnvironment.getApplication(), "user-1", callbacks, new ServiceHolder(),
                new ApptimizeOptions());
        controller.addRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(final String testName, final String methodName, final boolean firstRun) {
                System.out.println("run listener: test " + testName + ", method " + methodName
                        + ", first run " + firstRun);
            }
        });

        // The store key and the test name match, so runTest finds this spec under buttonColor.
        controller.putValue("buttonColor", new TestSpec("buttonColor", "blueButton", false, 1L, 2L));
        // Prints whatever runTest returns; per the tests, that is the variant's RuntimeException
        // when the variant throws.
        System.out.println("runTest returned: " + controller.runTest("buttonColor", new ButtonColor()));

        controller.putValue("welcomeText", "Hello from the store");
        System.out.println("welcomeText: " + controller.getVariable(
                new ApptimizeVar<String>("welcomeText", VariableType.STRING, "Hi", null)));
        // Nothing is stored under maxItems, so the default of 10 is printed.
        System.out.println("maxItems (not stored): " + controller.getVariable(
                new ApptimizeVar<Integer>("maxItems", VariableType.INTEGER, 10, null)));

        controller.recordDouble("purchase", 9.99);
        System.out.println("tracked events: " + controller.getTrackedEvents());

        // Waits for the run listener's task, which was posted on the service of callbacks.
        controller.flush();
    }
}
