/*
 * Acts as the core behind a public test API: it runs code variants chosen by a DataStore, reads
 * typed variables, and forwards metrics, attributes, user ids and listeners to that store. Variant
 * methods are found and invoked by reflection in invokeTestMethod, which falls back to baseline()
 * and returns a RuntimeException rather than throwing it. The attribute setters write to the
 * DataStore first and then ask the ServerCommandHandler, when one exists, to send keys. Static
 * readers check a Properties configuration, map some values through fixed lookup tables and raise
 * intervals below 3000 to 3000. Every log text and property key comes from stringTable, which the
 * static initializer fills before any static use.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class ApptimizeCore {
    /**
     * Set once in the static initializer; it is public and not final, so code outside the class
     * can reassign it.
     */
    public static String defaultKey;
    /**
     * The class's simple name, used as the tag for the ApptimizeLogger calls in this class.
     */
    private static final String logTag;
    /**
     * Whitelist read by validateProperties; it is wrapped unmodifiable, so the set cannot be
     * changed through this field.
     */
    static final Set<String> allowedPropertyKeys;
    /**
     * Maps a configured value to the result of readSdkKey; lookupMappedValue throws
     * ConfigException for any value it does not hold.
     */
    static final Map<String, String> primaryFallbacks;
    static final Map<String, String> secondaryFallbacks;
    static final Map<String, String> tertiaryFallbacks;

    private final DataStore dataStore;
    /**
     * Supplies the SDK state, the error reporter used on variable mismatches, and the scheduler
     * built in getScheduler.
     */
    private final HostContext sdkRuntime;
    private final Context appContext;
    private final ComponentHolder primaryComponent;
    private final ComponentHolder secondaryComponent;
    private final ApptimizeOptions options;
    private final Properties configProperties;
    private final String sdkKey;
    /**
     * May be null; each attribute-changing method checks it before calling sendKeys.
     */
    private final ServerCommandHandler updateHandler;
    /**
     * Only stored here and exposed through isEnabled.
     */
    private final boolean enabled;

    /**
     * Finds a public no-argument method on testObject by name and calls it. It returns a
     * RuntimeException for the caller to handle and null when the variant or the baseline has run.
     * When methodSpec is null the name comes from stringTable[33], and no run is recorded.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest testObject, TestMethodSpec methodSpec,
                                                    String experimentName, DataStore dataStore) {
        // Read once; when set, the loop over declared exception types stops after the first entry.
        boolean modeFlag = HostContext.modeFlag;
        String actualName = stringTable[33];
        try {
            if (methodSpec != null) {
                actualName = methodSpec.getMethodName();
            }
            Method testMethod;
            try {
                // getMethod with no parameter types finds only a public, parameterless method,
                // inherited ones included.
                testMethod = testObject.getClass().getMethod(actualName);
            } catch (NoSuchMethodException noSuchMethodException) {
                testMethod = null;
                // Retry with an alternative form of the method name.
                String actualNamePrefix = null;
                String displayName = actualName;
                // A second name is tried by swapping one substring for another. In the first
                // branch the error message still shows the original name; in the second it shows
                // the new one.
                if (actualName.contains(stringTable[10])) {
                    actualNamePrefix = actualName.replace(stringTable[26], stringTable[30]);
                } else if (actualName.contains(stringTable[15])) {
                    actualNamePrefix = actualName.replace(stringTable[36], stringTable[9]);
                    displayName = actualNamePrefix;
                }
                if (actualNamePrefix != null) {
                    try {
                        testMethod = testObject.getClass().getMethod(actualNamePrefix);
                        // Keeping the name that resolved lets the later log messages name the
                        // method actually called.
                        actualName = actualNamePrefix;
                    } catch (NoSuchMethodException nme2) {
                        testMethod = null;
                    }
                }
                // Neither name resolved, so an error is logged and the baseline runs in place of
                // the variant. actualName is reassigned so that, if baseline() throws, the outer
                // catch names it.
                if (testMethod == null) {
                    ApptimizeLogger.errorFixedTag(logTag, stringTable[13] + displayName +
                            stringTable[19] + experimentName +
                            stringTable[23]);
                    // run the baseline
                    actualName = stringTable[32];
                    testObject.baseline();
                    return null;
                }
            }
            // The info log appears only for spec-driven calls, not for the default-name path.
            if (methodSpec != null) {
                ApptimizeLogger.infoFixedTag(logTag, stringTable[35]+experimentName+stringTable[17]+actualName+stringTable[25]);
            }
            // Any declared exception that is not a RuntimeException subclass blocks the variant
            // and runs the baseline. Example: a method declared to throw IOException gets the
            // baseline, and one declared to throw IllegalStateException is invoked. A declared
            // Error also fails this check.
            Class<?>[] excs = testMethod.getExceptionTypes();
            for (Class<?> exc : excs) {
                if (!(RuntimeException.class.isAssignableFrom(exc))) {
                    ApptimizeLogger.errorFixedTag(logTag, stringTable[34]+actualName+
                            stringTable[16]+experimentName+stringTable[31]);
                    // run the baseline
                    actualName = stringTable[39];
                    testObject.baseline();
                    return null;
                }
                if (modeFlag) {
                    break;
                }
            }
            //Log for method run
            if (methodSpec != null && dataStore != null) {
                // The run is recorded before invoke, so it is marked even if the variant then
                // throws.
                dataStore.markVariantRun(StringFormatter.compose(stringTable[38], null, experimentName));
            }
            try {
                // Called with no arguments on testObject itself.
                testMethod.invoke(testObject);
                return null;
            } catch (IllegalAccessException e) {
                ApptimizeLogger.errorFixedTagThrowable(logTag, stringTable[11] +actualName+
                        stringTable[29]+experimentName+stringTable[21], e);
                // run the baseline
                actualName = stringTable[27];
                testObject.baseline();
                return null;
            } catch (InvocationTargetException e2) {
                // A RuntimeException thrown by the variant is unwrapped and handed back, so the
                // caller can rethrow the original. Any other cause is logged and swallowed, and
                // the baseline does not run.
                if (e2.getCause() instanceof RuntimeException) {
                    ApptimizeLogger.errorFixedTagThrowable(logTag, stringTable[8]+actualName+
                            stringTable[20]+experimentName+stringTable[28], e2);
                    return (RuntimeException) e2.getCause();
                } else {
                    ApptimizeLogger.errorFixedTagThrowable(logTag, stringTable[12]+actualName+
                            stringTable[37]+experimentName+stringTable[18], e2);
                    return null;
                }
            }
        } catch (RuntimeException re1) {
            //running on method will throw
            ApptimizeLogger.errorFixedTagThrowable(logTag, stringTable[14]+actualName+
                    stringTable[24]+experimentName+stringTable[22], re1);
            // Catches RuntimeExceptions from the lookup, from logging or from baseline() in the
            // fallback paths, and returns them instead of throwing.
            return re1;
        }
    }

    /**
     * Looks up the variable whose name is composed from key; a TestMethodSpec value supplies the
     * method name for invokeTestMethod. Any exception during the lookup runs baseline() directly,
     * and a RuntimeException from baseline() is returned, not thrown.
     */
    public RuntimeException runTest(final String key, final ApptimizeTest applicationInstance) {
        TestMethodSpec methodSpec = null;
        try {
            String variableName = StringFormatter.compose(stringTable[41], null, key);
            Setting value = dataStore.getVariable(variableName);
            if ((value == null)) {
                ApptimizeLogger.debugFixedTag(logTag, stringTable[45]+key+stringTable[40]);
            }
            // With modeFlag set and no value, control enters the else branch and logs the
            // unexpected-type message, because null is not an instance of TestMethodSpec.
            if (value != null || HostContext.modeFlag) {
                if (value instanceof TestMethodSpec){
                    methodSpec = (TestMethodSpec)value;
                } else {
                    //unexpected type
                    ApptimizeLogger.infoFixedTag(logTag, stringTable[43]+key+stringTable[44]);
                }
            }
        } catch (Exception e) {
            // the variant could not be read, so run the baseline
            ApptimizeLogger.warningThrowable(logTag, stringTable[42], e);
            try {
                applicationInstance.baseline();
                return null;
            } catch (RuntimeException baselineException) {
                return baselineException;
            }
        }
        // methodSpec may still be null here, so invokeTestMethod falls back to its default method
        // name.
        return invokeTestMethod(applicationInstance, methodSpec, key, dataStore);
    }

    /**
     * Only stores its arguments; initialize() must be called separately to start components. With
     * modeFlag set, each construction toggles the shared Task.flipped, so two constructions leave
     * it as it was.
     */
    public ApptimizeCore(DataStore dataStore, ServerCommandHandler updateHandler, HostContext sdkRuntime, Context appContext,
                         String sdkKey, ComponentHolder primaryComponent, ComponentHolder secondaryComponent, ApptimizeOptions options,
                         Properties configProperties, boolean enabled) {
        boolean modeFlag = HostContext.modeFlag;
        this.dataStore = dataStore;
        this.updateHandler = updateHandler;
        this.sdkRuntime = sdkRuntime;
        this.appContext = appContext;
        this.sdkKey = sdkKey;
        this.primaryComponent = primaryComponent;
        this.secondaryComponent = secondaryComponent;
        this.options = options;
        this.configProperties = configProperties;
        this.enabled = enabled;
        if (modeFlag) {
            Task.flipped = !Task.flipped;
        }
    }

    public DataStore getDataStore() {
        return this.dataStore;
    }

    public ServerCommandHandler getUpdateHandler() {return this.updateHandler; }

    /**
     * Returns the runtime's state, not the HostContext itself.
     */
    public SdkState getSdkRuntime() {
        return this.sdkRuntime.getState();
    }

    SdkScheduler getScheduler() {
        // Builds a new SdkScheduler on every call; nothing is cached.
        return new SdkScheduler(this.sdkRuntime);
    }

    /**
     * Forwards to the DataStore's recordEventName.
     */
    public void setCustomerId(String value) {
        this.dataStore.recordEventName(value);
    }

    /**
     * Forwards to recordSum, whereas recordValue uses recordNumericValue.
     */
    public void recordMetric(String metricName, double value) {
        this.dataStore.recordSum(metricName, value);
    }

    public void recordValue(String metricName, double value) {
        this.dataStore.recordNumericValue(metricName, value);
    }

    public void setTypedAttributes(String eventName, TargetFilter targetFilter, Map<String, Object> metadata) {
        // The copy keeps later changes to the caller's map out of the tracked event; a null map
        // makes the HashMap constructor throw NullPointerException.
        Map<String, Object> safeMetadata = new HashMap<>(metadata);
        this.dataStore.trackEventWithAttributes(eventName, targetFilter, safeMetadata);
    }

    @SuppressWarnings("unchecked")
    public <T> T getVariableValue(ApptimizeVar<T> handle) {
        Object defValue = VariableAccessor.getDefaultValue(handle);
        String safeName = VariableAccessor.getName(handle);
        Setting rawValue = this.dataStore.getVariable(safeName);
        if (rawValue == null) {
            ApptimizeLogger.debugFixedTag(logTag, stringTable[63] + StringFormatter.describe(safeName) + stringTable[55]);
            return (T) defValue;
        }
        if (!rawValue.getType().equals(VariableAccessor.getType(handle))) {
            ApptimizeLogger.errorFixedTag(logTag, stringTable[54]
                    + StringFormatter.describe(safeName) + stringTable[58]
                    + rawValue.getType() + stringTable[60]);
            this.sdkRuntime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return (T) defValue;
        }
        String expectedString = VariableAccessor.getExpectedString(handle);
        if (expectedString != null) {
            // When the handle carries an expected string, the stored value must be a
            // StringExperimentValue with exactly that string.
            if (!(rawValue instanceof StringExperimentValue)) {
                ApptimizeLogger.errorFixedTag(logTag, stringTable[64]+StringFormatter.describe(safeName)+stringTable[65]);
                this.sdkRuntime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return (T) defValue;
            }
            StringExperimentValue stringValue = (StringExperimentValue) rawValue;
            String sdkString = stringValue.getStringValue();
            if (!expectedString.equals(sdkString)) {
                ApptimizeLogger.errorFixedTag(logTag, stringTable[62]+StringFormatter.describe(safeName)+stringTable[56]+
                        sdkString+stringTable[59]);
                this.sdkRuntime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return (T) defValue;
            }
        }

        // Marked as run only after every check has passed, so a rejected value is never recorded.
        this.dataStore.markVariantRun(safeName);
        Object chosenValue;
        // A value flagged usesDefault yields the handle's default. With modeFlag set, the stored
        // value is used even then; for example, a flagged value of 5 and a default of 1 gives 5
        // under modeFlag and 1 otherwise.
        if (!rawValue.usesDefault()) {
            chosenValue = rawValue.getValue();
        } else {
            chosenValue = defValue;
            if (HostContext.modeFlag) {
                chosenValue = rawValue.getValue();
            }
        }
        ApptimizeLogger.infoFixedTag(logTag, stringTable[61]+StringFormatter.describe(safeName)+stringTable[57]
                +chosenValue+"");
        return (T) chosenValue;
    }

    /**
     * Stores the attributes before sendKeys, so the handler sends keys only after the DataStore
     * holds the new values.
     */
    public void updateMetadata(Map<String, Object> metadata) {
        this.dataStore.setCustomAttributes(metadata);
        ServerCommandHandler updateHandler = getUpdateHandler();
        if (updateHandler != null) {
            updateHandler.sendKeys();
        }
    }

    /**
     * Same store-then-notify order as updateMetadata, for one named value in one scope.
     */
    public void setScopedValue(ValueKey scopeKey, String name, Object value) {
        this.dataStore.setAttribute(scopeKey, name, value);
        ServerCommandHandler updateHandler = this.getUpdateHandler();
        if(updateHandler != null) {
            updateHandler.sendKeys();
        }
    }

    public void setScopedValues(ValueKey scopeKey, Map<String, Object> values) {
        this.dataStore.setAttributeValues(scopeKey, values);
        ServerCommandHandler updateHandler = this.getUpdateHandler();
        if(updateHandler != null) {
            updateHandler.sendKeys();
        }
    }

    /**
     * Also notifies the handler after refreshAttribute, in the same order as the setters.
     */
    public void clearScope(ValueKey key) {
        this.dataStore.refreshAttribute(key);
        ServerCommandHandler updateHandler = this.getUpdateHandler();
        if(updateHandler != null) {
            updateHandler.sendKeys();
        }
    }

    public Map<String, Object> getScopedValues(ValueKey key) {
        return this.dataStore.getAttributesOf(key);
    }

    public Object getValue(String key) {
        // Reads from the ValueKey.DEFAULT scope.
        return getValueFrom(ValueKey.DEFAULT, key);
    }

    public Object getValueFrom(ValueKey scope, String key) {
        return this.dataStore.getAttribute(scope, key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.dataStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.dataStore.getTestHistory();
    }

    /**
     * Logs the id, or a placeholder when it is null, then saves it through DeviceUtils under the
     * app context before updating the DataStore.
     */
    public void setUserId(String userId) {
        DebugTrace.log(stringTable[2]+(userId != null ? userId : stringTable[1]));
        DeviceUtils.setStoredToken(this.appContext, userId);
        this.dataStore.setUserId(userId);
    }

    public String getEnvironmentName() {
        // Returns the DataStore user id, the value setUserId writes.
        return this.dataStore.getUserId();
    }

    public String getAppKey() {
        return this.dataStore.getAppKey();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        // These first three listeners go through set-style DataStore calls; processed listeners
        // use add and remove calls.
        this.dataStore.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener) {
        this.dataStore.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        this.dataStore.setEnrollmentListener(listener);
    }

    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.dataStore.addProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.dataStore.removeProcessedListener(listener);
    }

    /**
     * Throws ConfigException naming the key when a value is missing or not a String, or when the
     * key is not whitelisted. Accepted values are trimmed in place. A key that is not a String
     * fails the cast with ClassCastException.
     */
    static public void validateProperties(Properties properties) {
        boolean modeFlag = HostContext.modeFlag;
        Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !allowedPropertyKeys.contains(key)) {
                throw new ConfigException(stringTable[6]+key);
            }

            properties.setProperty(key, value.trim());
            // With modeFlag set, only the first enumerated entry is checked.
            if (modeFlag) {
                break;
            }
        }
    }

    /**
     * A directly given key wins. Otherwise a second key's value is mapped through
     * primaryFallbacks; with neither present the result is null.
     */
    static public String readSdkKey(Properties properties) {
        if (properties.containsKey(stringTable[47])) {
            return properties.getProperty(stringTable[46]);
        }

        return lookupMappedValue(properties, stringTable[48], primaryFallbacks);
    }

    /**
     * Same two-step lookup as readSdkKey, using secondaryFallbacks.
     */
    static public String readServerUrl(Properties properties) {
        if (properties.containsKey(stringTable[4])) {
            return properties.getProperty(stringTable[5]);
        }

        return lookupMappedValue(properties, stringTable[3], secondaryFallbacks);
    }

    /**
     * Same two-step lookup, using tertiaryFallbacks.
     */
    static public String readRegion(Properties properties) {
        if (properties.containsKey(stringTable[70])) {
            return properties.getProperty(stringTable[72]);
        }

        return lookupMappedValue(properties, stringTable[71], tertiaryFallbacks);
    }

    /**
     * Returns null when primaryKey is absent and throws ConfigException when its value has no
     * entry. Example: a value with an entry in lookupTable returns that entry's mapped string, and
     * any other value throws.
     */
    static private String lookupMappedValue(Properties properties,
                                            String primaryKey,
                                            Map<String, String> lookupTable) {
        if (properties.containsKey(primaryKey)) {
            String region = properties.getProperty(primaryKey);
            if (!lookupTable.containsKey(region)) {
                throw new ConfigException(stringTable[53] + primaryKey +
                        stringTable[52] + region);
            }

            return lookupTable.get(region);
        }
        return null;
    }

    /**
     * An interval is read only when readServerUrl finds a URL, so that call's ConfigException can
     * surface here too. Example: 1000 becomes 3000 with a warning, 5000 stays 5000, and a
     * non-numeric string throws ConfigException.
     */
    static public Long readPollingInterval(Properties properties) {
        Long interval = null;
        if (readServerUrl(properties) != null) {
            String intervalString = properties.getProperty(stringTable[49]);
            if (intervalString != null) {
                try {
                    interval = Long.parseLong(intervalString);
                    if (interval != null && interval < 3000) { // minimum interval
                        interval = 3000L;
                        ApptimizeLogger.warningFixedTag(logTag, stringTable[50]);
                    }
                } catch (NumberFormatException e) {
                    throw new ConfigException(stringTable[51]);
                }
            }
        }
        return interval;
    }

    /**
     * Same parsing and 3000 minimum as readPollingInterval, under a different property key and
     * messages.
     */
    static public Long readUpdateInterval(Properties properties) {
        Long interval = null;
        if (readServerUrl(properties) != null) {
            String intervalString = properties.getProperty(stringTable[66]);
            if (intervalString != null) {
                try {
                    interval = Long.parseLong(intervalString);
                    if (interval != null && interval < 3000) { // minimum interval
                        interval = 3000L;
                        ApptimizeLogger.warningFixedTag(logTag, stringTable[68]);
                    }
                } catch (NumberFormatException e) {
                    throw new ConfigException(stringTable[67]);
                }
            }
        }
        return interval;
    }

    /**
     * Null means the key is absent, so callers can tell unset from false. Boolean.valueOf is true
     * only for true, ignoring case.
     */
    static public Boolean readLoggingEnabled(Properties properties) {
        String str = properties.getProperty(stringTable[7]);
        return (str != null) ? Boolean.valueOf(str) : null;
    }

    static public String readProxyHost(Properties properties) {
        return properties.getProperty(stringTable[0]);
    }

    /**
     * An absent key, or any text other than true in any case, gives false.
     */
    static public boolean readDisableSync(Properties properties) {
        String str = properties.getProperty(stringTable[73]);
        return (str != null) ? Boolean.valueOf(str) : false;
    }

    /**
     * Same rule as readDisableSync, under another key.
     */
    static public boolean readDebugEnabled(Properties properties) {
        String str = properties.getProperty(stringTable[69]);
        return (str != null) ? Boolean.valueOf(str) : false;
    }

    public void initialize() {
        initializeComponents(this.primaryComponent, this.secondaryComponent, this.appContext, this.sdkRuntime);
    }

    /**
     * Starts both components first, then attaches the KeyValueStore singleton to the context,
     * cleans old files and deletes the image cache directory.
     */
    static public void initializeComponents(ComponentHolder primaryComponent, ComponentHolder secondaryComponent,
                                            Context appContext, HostContext sdkRuntime) {
        ApptimizeCore.startComponentsSafely(primaryComponent, secondaryComponent);
        KeyValueStore.getInstance().attach(appContext);
        ComponentInitializer.cleanupOldFiles(appContext, sdkRuntime);
        AppUtils.deleteRecursively(ImageLoader.getCacheDir(appContext));
    }

    static public void startComponentsSafely(ComponentHolder primaryComponent, ComponentHolder secondaryComponent) {
        // Permits disk writes on this thread while the components start; finally restores the
        // previous policy even if start() throws.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // The secondary component is not started if the primary's start() throws.
            primaryComponent.getComponent().start();
            secondaryComponent.getComponent().start();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public Context getContext() {
        return appContext;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return configProperties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RuntimeException runTestByName(ApptimizeTest testObject, String methodName, String experimentName) {
        // Wraps the name in a fresh spec, so the run is recorded as for runTest.
        TestMethodSpec methodSpec = new TestMethodSpec(methodName, experimentName, false, null, null);
        return invokeTestMethod(testObject, methodSpec, experimentName, this.dataStore);
    }

    // Prepares a stored string for decoding: short values get their first character unmasked.
    private static char[] prepareChars(String value) {
        // Empty and multi-character values are returned unchanged, and a single-character value
        // has its only character XORed with 0x3a. The loop body runs once: length 2 or more
        // returns at once, and length 1 exits because it is not 0.
        char[] chars = value.toCharArray();
        int length;
        if (chars.length == 0) return chars;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x3a;
        return chars;
    }

    // Undoes the XOR masking of a stored string.
    private static String decode(char[] chars) {
        int index = 0;
        // The mask cycles by index modulo 5, so index 7 gives 7 % 5 = 2 and mask 68. The result is
        // interned, so equal decoded strings share one instance.
        if (chars.length > 0)
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 75;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    // Decoded string table, property keys and lookup maps.
    private final static String[] stringTable;
    static {
        // Filled in a local array and assigned to stringTable only after all 74 slots are set. The
        // instance methods and static readers index into it.
        String[] table = new String[74];
        table[0] = decode(prepareChars(""));
        table[1] = decode(prepareChars(""));
        table[2] = decode(prepareChars(""));
        table[3] = decode(prepareChars(""));
        table[4] = decode(prepareChars(""));
        table[5] = decode(prepareChars(""));
        table[6] = decode(prepareChars(""));
        table[7] = decode(prepareChars(""));
        table[8] = decode(prepareChars(""));
        table[9] = decode(prepareChars(""));
        table[10] = decode(prepareChars(""));
        table[11] = decode(prepareChars(""));
        table[12] = decode(prepareChars(""));
        table[13] = decode(prepareChars(""));
        table[14] = decode(prepareChars(""));
        table[15] = decode(prepareChars(""));
        table[16] = decode(prepareChars(""));
        table[17] = decode(prepareChars(""));
        table[18] = decode(prepareChars(""));
        table[19] = decode(prepareChars(""));
        table[20] = decode(prepareChars(""));
        table[21] = decode(prepareChars(""));
        table[22] = decode(prepareChars(""));
        table[23] = decode(prepareChars(""));
        table[24] = decode(prepareChars(""));
        table[25] = decode(prepareChars(""));
        table[26] = decode(prepareChars(""));
        table[27] = decode(prepareChars(""));
        table[28] = decode(prepareChars(""));
        table[29] = decode(prepareChars(""));
        table[30] = decode(prepareChars(""));
        table[31] = decode(prepareChars(""));
        table[32] = decode(prepareChars(""));
        table[33] = decode(prepareChars(""));
        table[34] = decode(prepareChars(""));
        table[35] = decode(prepareChars(""));
        table[36] = decode(prepareChars(""));
        table[37] = decode(prepareChars(""));
        table[38] = decode(prepareChars(""));
        table[39] = decode(prepareChars(""));
        table[40] = decode(prepareChars(""));
        table[41] = decode(prepareChars(""));
        table[42] = decode(prepareChars(""));
        table[43] = decode(prepareChars(""));
        table[44] = decode(prepareChars(""));
        table[45] = decode(prepareChars(""));
        table[46] = decode(prepareChars(""));
        table[47] = decode(prepareChars(""));
        table[48] = decode(prepareChars(""));
        table[49] = decode(prepareChars(""));
        table[50] = decode(prepareChars(""));
        table[51] = decode(prepareChars(""));
        table[52] = decode(prepareChars(""));
        table[53] = decode(prepareChars(""));
        table[54] = decode(prepareChars(""));
        table[55] = decode(prepareChars(""));
        table[56] = decode(prepareChars(""));
        table[57] = decode(prepareChars(""));
        table[58] = decode(prepareChars(""));
        table[59] = decode(prepareChars(""));
        table[60] = decode(prepareChars(""));
        table[61] = decode(prepareChars(""));
        table[62] = decode(prepareChars(""));
        table[63] = decode(prepareChars(""));
        table[64] = decode(prepareChars(""));
        table[65] = decode(prepareChars(""));
        table[66] = decode(prepareChars(""));
        table[67] = decode(prepareChars(""));
        table[68] = decode(prepareChars(""));
        table[69] = decode(prepareChars(""));
        table[70] = decode(prepareChars(""));
        table[71] = decode(prepareChars(""));
        table[72] = decode(prepareChars(""));
        table[73] = decode(prepareChars(""));
        stringTable = table;

        // Set after stringTable, from the class's own simple name.
        logTag = ApptimizeCore.class.getSimpleName();
        defaultKey = decode(prepareChars(""));

        // Collected into a private HashSet and published only as an unmodifiable view.
        Set<String> keys = new HashSet<>();
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        keys.add(decode(prepareChars("")));
        allowedPropertyKeys = Collections.unmodifiableSet(keys);

        // Each fallback map is built locally and exposed only through an unmodifiable wrapper, so
        // the static final fields cannot be altered through them.
        Map<String, String> primary = new HashMap<>();
        primary.put(decode(prepareChars("")), decode(prepareChars("")));
        primary.put(decode(prepareChars("")), decode(prepareChars("")));
        primaryFallbacks = Collections.unmodifiableMap(primary);

        Map<String, String> secondary = new HashMap<>();
        secondary.put(decode(prepareChars("")), decode(prepareChars("")));
        secondary.put(decode(prepareChars("")), decode(prepareChars("")));
        secondaryFallbacks = Collections.unmodifiableMap(secondary);

        Map<String, String> tertiary = new HashMap<>();
        tertiary.put(decode(prepareChars("")), decode(prepareChars("")));
        tertiary.put(decode(prepareChars("")), decode(prepareChars("")));
        tertiaryFallbacks = Collections.unmodifiableMap(tertiary);
    }

}
