/*
 * Wraps an experiment store with test running, typed variable lookup and static readers for
 * configuration properties. runTest looks up a spec under a formatted key and hands it to
 * runTestMethod, which finds a public no-argument method on the test object by reflection, falls
 * back to baseline() when no usable method is found, and returns runtime failures rather than
 * throwing them. getVariable checks the stored value's type and optional expected string before
 * marking the key accessed. The static property helpers check names against allowedKeys and
 * translate values through keyAliases and typeMappings, and most message and key text is read by
 * index from the strings table built at class load.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Runs tests, reads variables from the experiment store and reads configuration properties.
 */
public class ExperimentController {
    private static final String logTag = ExperimentController.class.getSimpleName();
    public static String label = decodeString(toXorChars(""));

    private final ExperimentStore store;
    private final RuntimeState runtimeState;
    private final Environment environment;
    private final Context context;
    private final String userId;
    private final ServiceHolder primaryHolder;
    private final ServiceHolder secondaryHolder;
    private final ApptimizeOptions options;

    public ExperimentController(final ExperimentStore store,
                                final RuntimeState runtimeState,
                                final Environment environment,
                                final Context context,
                                final String userId,
                                final ServiceHolder primaryHolder,
                                final ServiceHolder secondaryHolder,
                                final ApptimizeOptions options)
    {
        this.store = store;
        this.runtimeState = runtimeState;
        this.environment = environment;
        this.context = context;
        this.userId = userId;
        this.primaryHolder = primaryHolder;
        this.secondaryHolder = secondaryHolder;
        this.options = options;

        // Each controller built while Environment.debugMode is set bumps this shared counter,
        // which getVariable checks before writing debugMode back.
        if (Environment.debugMode) {
            ++HookFlags.debugCounter;
        }
    }

    /**
     * Returns a RuntimeException instead of throwing it. The method name comes from spec, or from
     * strings[60] when spec is null. When the method cannot be found, declares a checked exception
     * or cannot be accessed, target.baseline() runs instead and null is returned. Runtime
     * exceptions thrown by the invoked method are unwrapped and returned, and other causes are
     * only logged. A RuntimeException raised anywhere else, including inside baseline(), is caught
     * at the end and returned; Errors still propagate.
     */
    public static RuntimeException runTestMethod(ApptimizeTest target, TestSpec spec, String testName, ExperimentStore store){
        String methodName = strings[60];
        try {
            if (spec != null) {
                methodName = spec.getMethodName();
            }
            Method impl;
            try {
                // getMethod finds only public methods, inherited ones included, with no
                // parameters.
                impl = target.getClass().getMethod(methodName);
            } catch (final NoSuchMethodException e) {
                // Retry with the alternative form of the method name
                impl = null;
                String alternativeName = null;
                String methodLogName = methodName;
                // At most one alternative name is built, from the first rule whose contains check
                // matches; only the second rule also changes the name shown in the warning.
                if (methodName.contains(strings[56])) {
                    alternativeName = methodName.replace(strings[51], strings[43]);
                } else if (methodName.contains(strings[33])) {
                    alternativeName = methodName.replace(strings[53], strings[45]);
                    methodLogName = alternativeName;
                }
                if (alternativeName != null) {
                    try {
                        impl = target.getClass().getMethod(alternativeName);
                        // methodName is updated so the later log lines name the method that was
                        // actually found.
                        methodName = alternativeName;
                    } catch (NoSuchMethodException e2) {
                        impl = null;
                    }
                }
                // Neither the original nor the alternative name resolved, so the caller gets the
                // baseline behaviour and a null result.
                if (impl == null) {
                    // no baseline method
                    HookFlags.warn(logTag, strings[55] + methodLogName + strings[39] + testName + strings[54]);
                    methodName = strings[38];
                    target.baseline();
                    return null;
                }
            }
            if (spec != null) {
                HookFlags.debug(logTag, strings[50] + testName + strings[61] + methodName + strings[47]);
            }
            // A method whose throws clause lists any type not assignable to RuntimeException, for
            // example IOException, is never invoked and the baseline runs instead; declared
            // runtime exceptions are allowed.
            for (Class<?> exceptionType: impl.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    HookFlags.warn(logTag, strings[30] + methodName + strings[36] + testName + strings[40]);
                    methodName = strings[31];
                    target.baseline();
                    return null;
                }
            }

            // The test is marked accessed only after the method has passed the checks above and
            // just before it is invoked, and only when both a spec and a store were given.
            if (spec != null && store != null) {
                store.markAccessed(MessageFormatter.format(strings[57], null, testName));
            }
            try {
                impl.invoke(target);
                return null;
            } catch (IllegalAccessException e) {
                HookFlags.error(logTag, strings[35] + methodName + strings[52] + testName + strings[41], e);
                methodName = strings[58];
                target.baseline();
                return null;
            }catch(InvocationTargetException e) {
                // The invoked method's own exception arrives wrapped in InvocationTargetException.
                // A RuntimeException cause is returned so the caller decides whether to rethrow
                // it, while any other cause, such as an Error, is logged and the result is null.
                if (e.getCause() instanceof RuntimeException){
                    HookFlags.error(logTag, strings[46] + methodName + strings[42] + testName + strings[44], e);
                    return (RuntimeException) e.getCause();
                } else {
                    HookFlags.error(logTag, strings[49] + methodName + strings[59] + testName + strings[37], e);
                    return null;
                }
            }
        } catch (RuntimeException e) {
            // Reached for runtime failures outside the invocation itself, such as a
            // NullPointerException from getMethod when the spec carries a null method name or an
            // exception thrown by baseline(); the exception is logged and returned.
            HookFlags.error(logTag, strings[34] + methodName + strings[32] + testName + strings[48], e);
            return e;
        }
    }

    /**
     * runs a test method
     */
    public RuntimeException runTest(final String testName, final ApptimizeTest testObject) {
        // The stored value under the test's formatted key is used as the spec only if it is a
        // TestSpec. A missing or differently typed value leaves spec null, so runTestMethod falls
        // back to its default method name. If the lookup itself throws, the baseline runs directly
        // and any RuntimeException it raises is returned instead of thrown.
        TestSpec spec = null;
        try{
            final String key = MessageFormatter.format(strings[16], null, testName);
            final StoredValue specDefinition = store.get(key);

            if (specDefinition == null){
                HookFlags.info(logTag, strings[15] + testName + strings[20]);
                if (Environment.debugMode) {
                    HookFlags.debug(logTag, strings[17] + testName + strings[19]);
                }
            } else if (specDefinition instanceof TestSpec) {
                spec = (TestSpec)specDefinition;
            } else {
                HookFlags.debug(logTag, strings[17] + testName + strings[19]);
            }
        } catch (Exception ex) {
            HookFlags.logException(logTag, strings[18], ex);
            try {
                testObject.baseline();
                return null;
            } catch (RuntimeException baselineError) {
                return baselineError;
            }
        }
        return runTestMethod(testObject,spec,testName,store);
    }

    public ExperimentStore getStore() {
        return store;
    }

    public RuntimeState getRuntimeState() {
        return runtimeState;
    }

    public ConfigSnapshot getConfigSnapshot() {
        return environment.getConfig();
    }

    /**
     * calls the corresponding method on the datastore
     * @param key
     */
    public void remove(final String key) {
        store.remove(key);
    }

    /**
     * calls the corresponding method on the datastore
     * @param key
     * @param value
     */
    public void putDouble(final String key, final double value) {
        store.putDouble(key, value);
    }

    /**
     * calls the corresponding method on the datastore
     * @param key
     * @param value
     */
    public void recordDouble(final String key, final double value) {
        store.recordDouble(key, value);
    }

    /**
     * calls the corresponding method on the datastore
     * @param key
     * @param type
     * @param value
     */
    public void putTyped(final String key, final VariableType type, final Map<String, Object> value) {
        // Copies the caller's map so later changes to it do not reach the store through this
        // reference; a null map throws NullPointerException here.
        final Map<String,Object> valueCopy = new HashMap<String, Object>(value);

        store.putTyped(key, type, valueCopy);
    }

    /**
     * Returns the stored value for the variable's key, or its default. The default is returned
     * when the key is absent, when the stored type differs from the variable's type, or when the
     * variable has an expected value and the stored value is not a StringStoredValue holding
     * exactly that string. The last two cases also report INVALID_VALUE, and only a value that
     * passes all checks marks the key accessed.
     */
    public <T> T getVariable(final ApptimizeVar<T> variable) {
        // Captured on entry so the flag can be restored once the store and logging calls are done.
        final boolean debugMode = Environment.debugMode;
        final Object defaultValue = VariableAccessor.getDefault(variable);
        String key = VariableAccessor.getKey(variable);
        StoredValue value = store.get(key);
        if (value == null) {
            HookFlags.info(logTag, strings[14] + MessageFormatter.format(key) + strings[10]);
            return (T) defaultValue;
        }

        if (!value.getType().equals(VariableAccessor.getType(variable))) {
            HookFlags.warn(logTag, strings[3] + MessageFormatter.format(key) + strings[13] + value.getType() + strings[7]);
            environment.getErrorReporter().report(ErrorCode.INVALID_VALUE);
            return (T) defaultValue;
        }

        final String expectedValue = VariableAccessor.getExpectedValue(variable);
        if (expectedValue != null) {
            if (!(value instanceof StringStoredValue)) {
                HookFlags.warn(logTag, strings[12] + MessageFormatter.format(key) + strings[4]);
                environment.getErrorReporter().report(ErrorCode.INVALID_VALUE);
                return (T) defaultValue;
            }
            String actualValue = ((StringStoredValue) value).getStringValue();
            if (!expectedValue.equals(actualValue)) {
                HookFlags.warn(logTag, strings[6] + MessageFormatter.format(key) + strings[5] + actualValue + strings[11]);
                environment.getErrorReporter().report(ErrorCode.INVALID_VALUE);
                return (T) defaultValue;
            }
        }

        store.markAccessed(key);

        // If the value is from fallback and we are in debug mode, return the populated value
        final Object result = (value.isFallback() && !debugMode) ? defaultValue : value.getValue();
        // A fallback value gives the default outside debug mode: with debugMode false and
        // isFallback true, the logged and returned result is defaultValue, not value.getValue().
        HookFlags.debug(logTag, strings[9] + MessageFormatter.format(key) + strings[8] + result);

        // When any controller was built in debug mode, the flag is put back to its value on entry,
        // undoing any change made during the lookup.
        if (HookFlags.debugCounter != 0) {
            Environment.debugMode = debugMode;
        }
        // The cast is unchecked, so a stored value of the wrong Java type fails with
        // ClassCastException only where the caller uses it as T.
        return (T) result;
    }

    /**
     * calls the corresponding method on the datastore
     * @param key
     * @param value
     */
    public void putValue(final String key, final Object value) {
        store.putValue(key, value);
    }

    public void putScopedValue(final UserScope scope, final String key, final Object value) {
        store.putScopedValue(scope, key, value);
    }

    public void putScopedValues(final UserScope scope, final Map<String, Object> values) {
        store.putScopedValues(scope, values);
    }

    public void removeScope(final UserScope scope) {
        store.removeScope(scope);
    }

    public Map<String, Object> getScopedValues(final UserScope scope) {
        return store.getScopedValues(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getTrackedEvents() {
        return store.getTrackedEvents();
    }

    public String getSessionLabel() {
        return store.getSessionLabel();
    }

    /**
     * calls the corresponding method on the datastore
     * @param listener
     */
    public void addRunListener(final Apptimize.OnExperimentRunListener listener) {
        store.addRunListener(listener);
    }

    /**
     * Property names that validateProperties accepts; built once at class load and unmodifiable
     * afterwards.
     */
    static final Set<String> allowedKeys;
    static {
        final Set<String> ak = new HashSet<String>();
        ak.add(decodeString(toXorChars("")));
        ak.add(decodeString(toXorChars("")));
        ak.add(decodeString(toXorChars("")));
        ak.add(decodeString(toXorChars("")));
        ak.add(decodeString(toXorChars("")));
        ak.add(decodeString(toXorChars("")));
        ak.add(decodeString(toXorChars("")));
        ak.add(decodeString(toXorChars("")));
        allowedKeys = Collections.unmodifiableSet(ak);
    }

    /**
     * Translates a raw property value into the value readSdkType returns when no direct value is
     * set.
     */
    static final Map<String,String> keyAliases;
    static {
        final Map<String,String> ka = new HashMap<String,String>();
        ka.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        ka.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        ka.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        ka.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        keyAliases = Collections.unmodifiableMap(ka);
    }

    /**
     * The same kind of translation as keyAliases, used by readCategory.
     */
    static final Map<String,String> typeMappings;
    static {
        final Map<String,String> tm = new HashMap<String,String>();
        tm.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        tm.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        tm.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        tm.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
        typeMappings = Collections.unmodifiableMap(tm);
    }

    /**
     * Throws ConfigException, undeclared by way of sneakyThrow, at the first property whose name
     * is not in allowedKeys or whose value is null. Accepted values are trimmed in place, so
     * properties visited before a failing one are already modified when it throws.
     */
    public static void validateProperties(final Properties properties) {
        final Enumeration<?> e = properties.propertyNames();
        while (e.hasMoreElements()) {
            final String propName = (String) e.nextElement();
            final String propVal = properties.getProperty(propName);
            if (!(propVal != null && allowedKeys.contains(propName))) {
                throw sneakyThrow(new ConfigException(strings[25] + propName));
            }
            // For example, " 30 " is stored back as "30", which readLong can then parse.
            properties.setProperty(propName, propVal.trim());
        }
    }

    /**
     * When the key at strings[27] is present, the value under strings[26] is returned as it is.
     * Otherwise the value under strings[28] goes through keyAliases, and an unknown value throws
     * ConfigException. The result is null when neither key is present.
     */
    public static String readSdkType(Properties properties) {
        if (properties.containsKey(strings[27])) {
            return properties.getProperty(strings[26]);
        } else {
            return lookupMapped(properties, strings[28], keyAliases);
        }
    }

    /**
     * Follows the same pattern as readSdkType, with typeMappings as the translation table.
     */
    public static String readCategory(final Properties properties) {
        if (properties.containsKey(strings[65])) {
            return properties.getProperty(strings[63]);
        } else {
            return lookupMapped(properties, strings[64], typeMappings);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    public static String readOverride(Properties properties) {
        if (properties.containsKey(strings[1])) {
            return properties.getProperty(strings[2]);
        }
        return null;
    }

    /**
     * Returns null when key is absent, and mapped.get(value) when the value is a known entry. Any
     * other value, including null, throws an undeclared ConfigException naming both key and value.
     */
    private static String lookupMapped(final Properties properties,
                                       final String key,
                                       final Map<String, String> mapped){
        if (properties.containsKey(key)) {
            final String value = properties.getProperty(key);
            if (!mapped.containsKey(value)) {
                throw sneakyThrow(new ConfigException(strings[21] + key + strings[22] + value));
            }
            return mapped.get(value);
        }
        return null;
    }

    /**
     * Absent gives null. Text such as "10s", a number beyond the long range, or untrimmed text
     * such as " 60" throws ConfigException, which is declared here rather than thrown through
     * sneakyThrow.
     */
    public static Long readLong(Properties properties) throws ConfigException {
        final String updateIntervalValue = properties.getProperty(strings[24]);
        if (updateIntervalValue != null) {
            try {
                return Long.parseLong(updateIntervalValue);
            } catch (NumberFormatException e) {
                throw new ConfigException(strings[23]);
            }
        } else {
            return null;
        }
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case, so "yes" gives false, while an
     * absent property gives null.
     */
    public static Boolean readBooleanOrNull(final Properties props){
        final String value = props.getProperty(strings[62]);
        if (value != null){
            return Boolean.valueOf(value);
        } else {
            return null;
        }
    }

    public static String readString(final Properties props){
        return props.getProperty(strings[0]);
    }

    /**
     * An absent property gives false, and "TRUE" gives true.
     */
    public static boolean readFlag(Properties properties) {
        final String flagStr = properties.getProperty(strings[29]);
        if (flagStr != null) {
            return Boolean.valueOf(flagStr);
        }
        return false;
    }
    
    /**
     * The primary holder is flushed first; if that throws, the secondary holder is not flushed.
     */
    public void flush() {
        primaryHolder.get().flush();
        secondaryHolder.get().flush();
    }

    public Context getContext() {
        return context;
    }

    public String getUserId() {
        return userId;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * Runs the method with the specified name for the specified test.
     *
     * @param testObject the test object to run the method against.
     * @param testName the name of the test
     * @param methodName the name of the method.
     * @return any exception that occurred while running this test.
     */
    public RuntimeException runTestByName(final ApptimizeTest testObject,
                                          final String testName,
                                          final String methodName) {
        // Wraps methodName in a new TestSpec so runTestMethod uses that name, logs the debug line
        // and marks the test accessed; the store is not searched for a stored spec here.
        return runTestMethod(testObject,
                new TestSpec(testName, methodName, false, null, null),
                testName,
                store);
    }

    // First step of decoding the string table: single characters are masked with 0x49
    private static char[] toXorChars (String encoded) {
        // The do-while body runs exactly once, so arrays of any length other than one are returned
        // unchanged, and only a one-character array reaches the XOR below before decodeString
        // applies its own mask.
        char[] chars = encoded.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x49;
        return chars;
    }

    // Decodes each character with a repeating five-value XOR mask
    private static String decodeString(char[] chars) {
        // The mask depends on the position only: index 7 gives 7 % 5 = 2 and therefore 25.
        // Interning makes equal results share one String instance.
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so any Throwable, checked or not, propagates
        // without a throws clause. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)" so the compiler treats the path as ending; the method never returns
        // normally.
        throw (T) thrown;
    }

    /**
     * Static initializers run in textual order, so this array stays null until this line runs and
     * no static code above it may index it. Messages are looked up by fixed position, so
     * reordering entries changes what every caller reads.
     */
    private static final String[] strings = {decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars(""))};
}
