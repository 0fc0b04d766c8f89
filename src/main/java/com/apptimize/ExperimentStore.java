/*
 * Keeps the in-memory state that experiments read: typed values by key, a numbered log of tracked
 * events, per-scope value maps, the keys already used and the run listeners. Every method that
 * touches these collections locks on the store, and methods returning a map hand back a fresh one.
 * Test specs are stored among the values. markAccessed picks them out and schedules listener calls
 * on the BackgroundService of the holder given at construction, so those calls happen later on a
 * pool thread and need a flush before their effects can be checked.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the stored values, test specs, tracked events and scoped values in memory. Thread-safe.
 */
public class ExperimentStore {
    /**
     * Supplies the BackgroundService that runs listener calls; keeping the holder rather than the
     * service means the service is made on first use.
     */
    private final ServiceHolder callbacks;
    /**
     * Random for each store instance, so the label differs between stores.
     */
    private final String sessionLabel = UUID.randomUUID().toString();
    private final Map<String, StoredValue> values = new HashMap<String, StoredValue>();
    /**
     * Keys are 0, 1, 2 and so on, in insertion order, which LinkedHashMap keeps when copied.
     */
    private final Map<Long, Map<String, Object>> trackedEvents = new LinkedHashMap<Long, Map<String, Object>>();
    /**
     * Only grows: a key once marked stays, so firstRun is true only on its first mark.
     */
    private final Set<String> accessedKeys = new HashSet<String>();
    private final Map<UserScope, Map<String, Object>> scopedValues =
            new EnumMap<UserScope, Map<String, Object>>(UserScope.class);
    private final List<Apptimize.OnExperimentRunListener> runListeners =
            new ArrayList<Apptimize.OnExperimentRunListener>();

    public ExperimentStore(final ServiceHolder callbacks) {
        this.callbacks = callbacks;
    }

    public synchronized StoredValue get(final String key) {
        return values.get(key);
    }

    /**
     * StoredValue subclasses such as TestSpec go in unchanged, and a String becomes a non-fallback
     * StringStoredValue. Anything else is typed by VariableType.of, which throws
     * IllegalArgumentException for null or an unsupported class such as a List.
     */
    public synchronized void putValue(final String key, final Object value) {
        if (value instanceof StoredValue) {
            values.put(key, (StoredValue) value);
        } else if (value instanceof String) {
            values.put(key, new StringStoredValue((String) value, false));
        } else {
            values.put(key, new StoredValue(VariableType.of(value), value, false));
        }
    }

    /**
     * Boxes to Double, so the value is typed DOUBLE.
     */
    public void putDouble(final String key, final double value) {
        putValue(key, Double.valueOf(value));
    }

    /**
     * Takes the type as given instead of inferring it; the map is held as passed, not copied.
     */
    public synchronized void putTyped(final String key, final VariableType type, final Map<String, Object> value) {
        values.put(key, new StoredValue(type, value, false));
    }

    public synchronized void remove(final String key) {
        values.remove(key);
    }

    public synchronized void recordDouble(final String key, final double value) {
        // The key is the current size, and nothing removes events, so keys run 0, 1, 2. For
        // example, recording b and then a gives 0 to {b=2.0} and 1 to {a=1.0}.
        trackedEvents.put((long) trackedEvents.size(), Collections.<String, Object>singletonMap(key, value));
    }

    public synchronized Map<Long, Map<String, Object>> getTrackedEvents() {
        // A shallow copy; the event maps inside are shared but are immutable singletons.
        return new LinkedHashMap<Long, Map<String, Object>>(trackedEvents);
    }

    /**
     * Remembers that the value under the key was used; for a test spec, tells the run listeners.
     */
    public synchronized void markAccessed(final String key) {
        // add returns false when the key is already present, so only the first mark reports
        // firstRun true; keys that are not test specs are still remembered.
        final boolean firstRun = accessedKeys.add(key);
        final StoredValue value = values.get(key);
        if (!(value instanceof TestSpec)) {
            return;
        }
        final TestSpec spec = (TestSpec) value;
        // One task per listener, posted while holding the store lock but run later on a pool
        // thread. spec and firstRun are captured now, so later changes to the store do not alter
        // the call.
        for (final Apptimize.OnExperimentRunListener listener : runListeners) {
            callbacks.get().post(new Runnable() {
                @Override
                public void run() {
                    listener.onExperimentRun(spec.getTestName(), spec.getMethodName(), firstRun);
                }
            });
        }
    }

    public synchronized void addRunListener(final Apptimize.OnExperimentRunListener listener) {
        runListeners.add(listener);
    }

    /**
     * Goes through putScopedValues, so it merges into the scope's map rather than replacing it.
     */
    public synchronized void putScopedValue(final UserScope scope, final String key, final Object value) {
        putScopedValues(scope, Collections.singletonMap(key, value));
    }

    public synchronized void putScopedValues(final UserScope scope, final Map<String, Object> newValues) {
        // The scope's map is made on first write; later writes overwrite equal keys and keep the
        // rest.
        Map<String, Object> scoped = scopedValues.get(scope);
        if (scoped == null) {
            scoped = new HashMap<String, Object>();
            scopedValues.put(scope, scoped);
        }
        scoped.putAll(newValues);
    }

    public synchronized void removeScope(final UserScope scope) {
        // Drops the whole map, so the next read returns an empty map.
        scopedValues.remove(scope);
    }

    public synchronized Map<String, Object> getScopedValues(final UserScope scope) {
        final Map<String, Object> scoped = scopedValues.get(scope);
        // Always a new map, empty when the scope was never written or was removed, so callers may
        // change it freely.
        return scoped == null ? new HashMap<String, Object>() : new HashMap<String, Object>(scoped);
    }

    /**
     * Keyed by test name, not store key, so two specs with the same test name leave only one. The
     * values are the stored TestSpec objects themselves.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        final Map<String, ApptimizeTestInfo> infos = new HashMap<String, ApptimizeTestInfo>();
        for (final StoredValue value : values.values()) {
            if (value instanceof TestSpec) {
                final TestSpec spec = (TestSpec) value;
                infos.put(spec.getTestName(), spec);
            }
        }
        return infos;
    }

    /**
     * No lock is needed because the field is final and set at construction.
     */
    public String getSessionLabel() {
        return sessionLabel;
    }
}
