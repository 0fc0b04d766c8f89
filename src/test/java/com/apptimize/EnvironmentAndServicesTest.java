/*
 * Checks the pieces around the controller: whether its flush waits on both service holders, the
 * pool ExecutorProvider makes, the copying of configuration, and the static property validation
 * and readers. Each property test builds its input with the properties helper, so every reader
 * sees its value under the same single name.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentAndServicesTest {
    /**
     * Holds one entry under a fixed name; tests compare whole Properties objects by equality, so
     * the value is all that differs between them.
     */
    private static Properties properties(final String value) {
        final Properties properties = new Properties();
        properties.setProperty("", value);
        return properties;
    }

    @Test
    public void flushWaitsForTheTasksOfBothHolders() {
        final ServiceHolder primary = new ServiceHolder();
        final ServiceHolder secondary = new ServiceHolder();
        // The primary holder serves as both the store's callbacks and the controller's first
        // holder, while the second holder is separate; flush is expected to wait on both.
        final ExperimentController controller = new ExperimentController(new ExperimentStore(primary),
                new RuntimeState(), new Environment(new ConfigSnapshot(new Properties())), null, "user",
                primary, secondary, new ApptimizeOptions());
        final AtomicInteger finished = new AtomicInteger();
        // Sleeps before counting, so a flush that returned early would see fewer than three.
        final Runnable slow = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (final InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                finished.incrementAndGet();
            }
        };
        primary.get().post(slow);
        secondary.get().post(slow);
        // Counts and then throws; BackgroundService still lowers its counter in finally, so flush
        // must neither hang nor skip this task.
        secondary.get().post(new Runnable() {
            @Override
            public void run() {
                slow.run();
                throw new IllegalStateException("thrown");
            }
        });
        controller.flush();
        // All three counted, the throwing task included, shows flush waited on both holders.
        assertEquals(3, finished.get());
    }

    @Test
    public void executorProviderMakesAPoolWhoseCoreThreadsTimeOut() {
        final ThreadPoolExecutor executor = new ExecutorProvider().create();
        // The expected pool size, for both core and maximum, is one more than the processor count.
        final int threads = Runtime.getRuntime().availableProcessors() + 1;
        assertEquals(threads, executor.getCorePoolSize());
        assertEquals(threads, executor.getMaximumPoolSize());
        assertTrue(executor.allowsCoreThreadTimeOut());
        // Stops the pool so its threads do not outlive the test.
        executor.shutdown();
    }

    @Test
    public void configSnapshotHoldsTheEnvironmentsProperties() {
        final ExperimentController controller = ExperimentControllerTest.newController(properties("value"));
        // Properties equality compares entries, so this checks that the snapshot holds exactly the
        // entry passed in.
        assertEquals(properties("value"), controller.getConfigSnapshot().getProperties());
    }

    @Test
    public void validatePropertiesTrimsAndRejectsUnknownNames() {
        final Properties properties = properties(" value ");
        // validateProperties edits its argument in place, trimming the spaces around the value.
        ExperimentController.validateProperties(properties);
        assertEquals(properties("value"), properties);
        // A second, unrecognised name beside a valid entry must make validation fail.
        final Properties unknown = new Properties();
        unknown.setProperty("nn", "value"); // propertyNames() lists it after ""
        unknown.putAll(properties);
        // Tried with debug mode off and on; the exception is expected either way.
        for (final boolean debugMode : new boolean[] {false, true}) {
            Environment.debugMode = debugMode;
            try {
                ExperimentController.validateProperties(unknown);
                fail();
            } catch (final Exception e) {
                // Catches Exception broadly, so a different exception type fails at this assertion
                // instead of escaping.
                assertTrue(e instanceof ConfigException);
            } finally {
                // Reset on every pass because debugMode is static and would leak into other tests.
                Environment.debugMode = false;
            }
        }
    }

    @Test
    public void readLongParsesOrThrows() throws ConfigException {
        // A numeric value parses to a Long, and an absent one gives null rather than an exception.
        assertEquals(Long.valueOf(42), ExperimentController.readLong(properties("42")));
        assertNull(ExperimentController.readLong(new Properties()));
        try {
            // Text that is not a number raises the checked ConfigException.
            ExperimentController.readLong(properties("often"));
            fail();
        } catch (final ConfigException expected) {
            // not a number
        }
    }

    @Test
    public void readersReturnTheValueOrTheirDefault() {
        // readFlag defaults to false when the entry is absent, while readBooleanOrNull keeps
        // absence distinct as null.
        assertFalse(ExperimentController.readFlag(new Properties()));
        assertTrue(ExperimentController.readFlag(properties("true")));
        assertNull(ExperimentController.readBooleanOrNull(new Properties()));
        assertEquals(Boolean.FALSE, ExperimentController.readBooleanOrNull(properties("false")));
        final Properties properties = properties("value");
        // The four string readers are expected to return the value unchanged.
        assertEquals("value", ExperimentController.readSdkType(properties));
        assertEquals("value", ExperimentController.readCategory(properties));
        assertEquals("value", ExperimentController.readOverride(properties));
        assertEquals("value", ExperimentController.readString(properties));
    }
}
