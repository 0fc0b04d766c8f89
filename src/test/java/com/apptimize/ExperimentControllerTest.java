/*
 * Drives the controller through its public calls and checks what they return, log or run.
 * newController wires a real store, environment and holders as the host does, and setUp gives each
 * test a fresh controller over empty properties. Variants records the name of each method that
 * runs, so tests can compare the order. Because Environment.debugMode is static, tests that flip
 * it rely on tearDown to clear it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExperimentControllerTest {
    private ExperimentController controller;
    /**
     * JUnit makes a new instance for each test, so ran starts empty every time.
     */
    private final Variants test = new Variants();

    /** Wires the real classes as the host does. */
    static ExperimentController newController(final Properties properties) {
        // The same holder goes to the store and to the controller; the run-listener test relies on
        // flush covering the tasks the store posts.
        final ServiceHolder callbacks = new ServiceHolder();
        return new ExperimentController(new ExperimentStore(callbacks), new RuntimeState(),
                new Environment(new ConfigSnapshot(properties)), RuntimeEnvironment.getApplication(), "user",
                callbacks, new ServiceHolder(), new ApptimizeOptions());
    }

    public static class Variants implements ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        /**
         * Declares a checked exception; the tests expect runTest to run baseline instead of this
         * method.
         */
        public void checked() throws Exception {
            ran.add("checked");
        }

        /**
         * Throws, so a test can check that runTest hands the exception back instead of throwing
         * it.
         */
        public void failing() {
            throw new IllegalStateException("failing");
        }
    }

    @Before
    public void setUp() {
        controller = newController(new Properties());
    }

    @After
    public void tearDown() {
        Environment.debugMode = false;
    }

    /**
     * Stores, under key color, a spec for test color with the given method name.
     */
    private void storeSpec(final String method) {
        controller.putValue("color", new TestSpec("color", method, false, 1L, 2L));
    }

    private <T> T read(final String key, final VariableType type, final T defaultValue, final String expected) {
        return controller.getVariable(new ApptimizeVar<T>(key, type, defaultValue, expected));
    }

    @Test
    public void runTestRunsTheStoredMethodOrElseBaseline() {
        // The four runs cover no spec, an existing method, a method that does not exist and one
        // declaring a checked exception; only the second runs its own method.
        controller.runTest("color", test);
        storeSpec("variantA");
        controller.runTest("color", test);
        storeSpec("missing");
        controller.runTest("color", test);
        storeSpec("checked");
        controller.runTest("color", test);
        assertEquals(Arrays.asList("baseline", "variantA", "baseline", "baseline"), test.ran);
    }

    @Test
    public void runTestReturnsTheMethodsRuntimeException() {
        storeSpec("failing");
        // The method's exception is returned, not thrown.
        final RuntimeException result = controller.runTest("color", test);
        assertTrue(result instanceof IllegalStateException);
    }

    @Test
    public void runTestByNameRunsThatMethod() {
        // Runs the named method directly with no stored spec, and returns null when the method
        // does not throw.
        assertNull(controller.runTestByName(test, "color", "variantA"));
        assertEquals(Arrays.asList("variantA"), test.ran);
    }

    @Test
    public void getVariableChecksTypeAndExpectedValue() {
        assertEquals(Integer.valueOf(1), read("size", VariableType.INTEGER, 1, null));
        controller.putValue("size", 5);
        assertEquals(Integer.valueOf(5), read("size", VariableType.INTEGER, 1, null));

        // Clears earlier log lines so that index 0 is the report from this read.
        ShadowLog.clear();
        controller.putValue("size", "big");
        // A String under an INTEGER variable is a type mismatch: the default comes back, and an
        // INVALID_VALUE warning is logged under ErrorReporter's tag.
        assertEquals(Integer.valueOf(1), read("size", VariableType.INTEGER, 1, null));
        assertEquals("INVALID_VALUE", ShadowLog.getLogsForTag("ErrorReporter").get(0).msg);

        controller.putValue("mode", "on");
        // With an expected value given, the stored value is returned only when it equals that
        // value; otherwise the default is returned.
        assertEquals("on", read("mode", VariableType.STRING, "default", "on"));
        controller.putValue("mode", "off");
        assertEquals("default", read("mode", VariableType.STRING, "default", "on"));
        // A plain StoredValue holding the matching string still gives the default; only the
        // StringStoredValue that putValue makes for a String passes the expected-value check.
        controller.putValue("mode", new StoredValue(VariableType.STRING, "on", false));
        assertEquals("default", read("mode", VariableType.STRING, "default", "on"));
    }

    @Test
    public void getVariableGivesAFallbackValueOnlyInDebugMode() {
        // The controller is built with debug mode on, then the flag is cleared before the first
        // read, so it is the flag at read time that decides the result.
        Environment.debugMode = true;
        controller = newController(new Properties());
        Environment.debugMode = false;
        controller.putValue("label", new StringStoredValue("stored", true));
        assertEquals("default", read("label", VariableType.STRING, "default", null));
        Environment.debugMode = true;
        assertEquals("stored", read("label", VariableType.STRING, "default", null));
        // A second read gives the same value, so reading neither consumes nor changes the fallback
        // value.
        assertEquals("stored", read("label", VariableType.STRING, "default", null));
    }

    @Test
    public void putAndRemoveChangeWhatGetVariableReturns() {
        // putDouble stores a Double, which matches the DOUBLE type asked for.
        controller.putDouble("price", 2.5);
        assertEquals(Double.valueOf(2.5), read("price", VariableType.DOUBLE, 0.0, null));
        controller.remove("price");
        // After remove the key is absent, so the default comes back.
        assertEquals(Double.valueOf(0.0), read("price", VariableType.DOUBLE, 0.0, null));
        final Map<String, Object> map = Collections.<String, Object>singletonMap("k", "v");
        controller.putTyped("dict", VariableType.DICTIONARY, map);
        // A DICTIONARY variable with a null default returns the stored map.
        assertEquals(map, read("dict", VariableType.DICTIONARY, null, null));
    }

    @Test
    public void recordDoubleKeepsEventsInOrder() {
        controller.recordDouble("b", 2.0);
        controller.recordDouble("a", 1.0);
        final Map<Long, Map<String, Object>> events = controller.getTrackedEvents();
        // Keys are numbered by arrival, not sorted by event name, so b comes first as 0.
        assertEquals(Arrays.asList(0L, 1L), new ArrayList<Long>(events.keySet()));
        assertEquals(Collections.<String, Object>singletonMap("b", 2.0), events.get(0L));
        assertEquals(Collections.<String, Object>singletonMap("a", 1.0), events.get(1L));
    }

    @Test
    public void scopedValuesAreKeptPerScope() {
        controller.putScopedValue(UserScope.USER, "a", 1);
        // The second write merges with the first, so the scope holds both a and b.
        controller.putScopedValues(UserScope.USER, Collections.<String, Object>singletonMap("b", 2));
        final Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("a", 1);
        expected.put("b", 2);
        assertEquals(expected, controller.getScopedValues(UserScope.USER));
        // Scopes are separate, so DEVICE stays empty after writes to USER.
        assertTrue(controller.getScopedValues(UserScope.DEVICE).isEmpty());
        controller.removeScope(UserScope.USER);
        assertTrue(controller.getScopedValues(UserScope.USER).isEmpty());
    }

    @Test
    public void testInfosAndSessionLabel() {
        storeSpec("variantA");
        controller.putValue("size", 5);
        final Map<String, ApptimizeTestInfo> infos = controller.getTestInfos();
        // Only the test spec appears; the plain value under size is left out.
        assertEquals(Collections.singleton("color"), infos.keySet());
        // The info is the stored spec object itself, not a copy.
        assertSame(controller.getStore().get("color"), infos.get("color"));
        assertEquals(controller.getSessionLabel(), controller.getSessionLabel());
        // The label is stable for one controller and different for a newly built one.
        assertNotEquals(controller.getSessionLabel(), newController(new Properties()).getSessionLabel());
    }

    @Test
    public void runListenerIsCalledForEachRunOfAStoredTest() {
        // Synchronized because the listener runs on a pool thread while the test thread reads the
        // list.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        controller.addRunListener(new Apptimize.OnExperimentRunListener() {
            @Override
            public void onExperimentRun(final String testName, final String methodName, final boolean firstRun) {
                calls.add(testName + " " + methodName + " " + firstRun);
            }
        });
        storeSpec("variantA");
        controller.runTest("color", test);
        // Listener calls are posted to the background, so flush is needed before checking them.
        controller.flush();
        assertEquals(Arrays.asList("color variantA true"), calls);
        controller.runTest("color", test);
        controller.flush();
        // The second run of the same test reports firstRun as false.
        assertEquals(Arrays.asList("color variantA true", "color variantA false"), calls);
    }
}
