/*
 * Installs and manages runtime method interception on Android. installHooks loads a helper class
 * from an embedded jar, chooses a hook delegate and a list of native library payloads by ABI and
 * API level, then writes each payload to a file and asks the helper to load it, stopping at the
 * first that succeeds. startHooks runs that install, then delegate install, a self-test through
 * installCoreHooks and delegate activation, and sets installed only when all of them pass.
 * Callbacks and replacement invokers are kept in two maps keyed by Method under the class lock;
 * the delegate is asked to hook a method when it first enters either map and to unhook it once it
 * has no callbacks and no replacement. Static flags (prepared, installed, paused, enabled,
 * testMode) drive hooksEnabled and the status string, and every *IfEnabled registration checks
 * hooksEnabled first.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class MethodHooks {
    /**
     * Set only by markPrepared and never cleared here; isPendingInstall and getStatus read it to
     * tell "not yet prepared" from "prepared but not installed".
     */
    private static boolean prepared = false;
    /**
     * Becomes true only at the end of a startHooks run in which every step passed. Until then
     * hooksEnabled and isRunning return false, so every *IfEnabled registration does nothing.
     */
    private static boolean installed = false;
    /**
     * Holds the boolean returned by the helper class in invokeNativeCheck. It stays false if init
     * never ran or if reflection failed.
     */
    private static boolean hookSucceeded = false;
    /**
     * While true, hooksEnabled answers with testMode instead of enabled.
     */
    private static boolean paused = false;
    private static boolean enabled = true;
    private static boolean testMode = true;
    /**
     * Read without the class lock in onHookedCall, hence volatile. While true, calls whose target
     * is a View skip dispatch entirely.
     */
    private static volatile boolean active = false;

    /**
     * Counts entries into onHookedCall. enter and exit are paired in a finally block, so
     * isDispatching can rely on depth returning to its earlier value.
     */
    private static final ReentryCounter guard = new ReentryCounter();
    /**
     * Per-method callback lists. The map itself is only touched under the class lock. The lists
     * are copy-on-write, so dispatchCall can iterate one outside the lock while other threads add
     * or remove callbacks.
     */
    private static Map<Method, CopyOnWriteArrayList<HookCallback>> hookCallbacks = new HashMap<>();
    /**
     * A replacement takes precedence over callbacks in dispatchCall. While a method has a
     * replacement, unregisterHook does not unhook it even when its last callback is removed.
     */
    private static Map<Method, MethodInvoker> replacements = new HashMap<>();
    /**
     * Assigned in installHooks from loadClassFromJar. invokeNativeCheck, setLevel and the library
     * load all call static methods on it reflectively, so they need installHooks to have run
     * first.
     */
    private static Class<?> hookClass = null;
    /**
     * Set in installHooks: ArtHookDelegate on API 21 and later, HookDelegateImpl below that. It
     * stays null until then, and registerHook, unregisterHook, registerReplacement and the acquire
     * and release wrappers use it without a null check.
     */
    private static HookDelegate delegate;
    /**
     * Set before installHooks runs inside init, so init does its work at most once even if that
     * first attempt fails.
     */
    private static boolean started = false;

    public static String stackTraceMethodName;

    /**
     * Set before any library load is attempted. Later installHooks calls return injected and never
     * retry, even if the first attempt failed.
     */
    private static boolean loadedFlag = false;
    private static boolean injected = false;

    // Set by the core hook callbacks when they fire
    static boolean probeHooked = false;
    static boolean calendarHooked = false;
    static boolean calendarFieldHooked = false;

    /**
     * Filled once in the static block by passing each embedded entry through decode. Indices are
     * fixed and used throughout for reflective names, log tags, messages and status values.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // The table has the same length and order as the embedded array, so each index refers to
        // the same entry in both.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }

        // The entry chosen depends on whether the device is on API 24 or later.
        stackTraceMethodName = isApi24OrLater() ? decode("") : decode("");
    }

    // XOR-decodes an embedded string with a five-value rolling key
    private static String decode(String value) {
        // Works on a copy of the characters, so the argument itself is left unchanged.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters. For example, the character at position 7 uses
            // case 7 % 5 = 2, so key 11. Since XOR with the same key undoes itself, decoding a
            // result again gives back the input.
            switch (index % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * The thrown exception only moves control into the catch block, so the body there runs
     * whenever hooks are not enabled. In that case it requests a GC on API 21 and later and clears
     * probeHooked, so the probe check in installCoreHooks has to fire again before it can pass.
     */
    static void resetIfDisabled() {
        try {
            if (!hooksEnabled()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isApi21OrLater()) {
                Runtime.getRuntime().gc();
            }

            probeHooked = false;
        }
    }

    /**
     * Self-test of the hook machinery. It hooks ProbeTarget.probe and calls it, then hooks a
     * GregorianCalendar method, triggers it, unregisters it and triggers it again. It calls
     * registerHook directly because startHooks runs this before installed is set, when the
     * *IfEnabled variants would return without doing anything.
     */
    private static boolean installCoreHooks() {
        try {
            // The argument count of 1 matches probe's single String parameter and is passed to the
            // delegate.
            registerHook(ProbeTarget.class.getDeclaredMethod("probe", String.class), new ProbeHook(), 1, false);
            ProbeTarget.callProbe(strings[137]);
            // Below API 24 a no-argument GregorianCalendar method is hooked. The first
            // setGregorianChange call runs with the callback registered, and the second runs after
            // the unregister request.
            if (!isApi24OrLater()) {
                Method declaredMethod = GregorianCalendar.class.getDeclaredMethod(strings[141]);
                HookCallback callback = registerHook(declaredMethod, new CalendarChangeHook(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());
                unregisterHookIfEnabled(declaredMethod, callback);
                new GregorianCalendar().setGregorianChange(new Date());
            }

            // On API 24 and later, or whenever loopFlag is set, a method taking two ints is hooked
            // instead, and it is triggered through a separate no-argument method invoked on a
            // fresh calendar.
            if (isApi24OrLater() || BuildFlags.loopFlag != 0) {
                Method fieldMethod = GregorianCalendar.class.getDeclaredMethod(strings[138], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(strings[140]);
                if (fieldMethod != null && triggerMethod != null) {
                    HookCallback fieldCallback = registerHook(fieldMethod, new CalendarFieldHook(), 0, false);

                    try {
                        triggerMethod.invoke(new GregorianCalendar());
                        unregisterHookIfEnabled(fieldMethod, fieldCallback);
                        triggerMethod.invoke(new GregorianCalendar());
                    } catch (Exception e) {
                        // a failed trigger shows up in the flags checked below
                    }
                }
            }

            // Needs the probe plus at least one calendar hook. For example, probe and field hook
            // fired gives true; only the probe fired gives false.
            return probeHooked && (calendarHooked || calendarFieldHooked);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorFixedTagThrowable(strings[136], strings[139], e);
            return false;
        }
    }

    /**
     * Passes log=true to installHooks, which skips the disabled-setting and blocked-device checks.
     * When startHooks calls this, loadedFlag is already set, so installHooks just returns
     * injected.
     */
    public static synchronized void init(HostContext hostContext, Context context, String str, String str2) {
        if (!started) {
            started = true;
            if (installHooks(context, hostContext, true)) {
                hookSucceeded = invokeNativeCheck(hostContext, str, str2);
            } else {
                ApptimizeLogger.debugQuiet(strings[85], strings[86]);
            }
        }
    }

    /**
     * Calls a static two-String method on hookClass with a null receiver. Each reflection failure
     * goes to the error reporter under its own tag pair and yields false.
     */
    private static boolean invokeNativeCheck(HostContext hostContext, String str, String str2) {
        try {
            boolean booleanValue = (Boolean) hookClass.getMethod(strings[9], String.class, String.class).invoke(null, str, str2);
            ApptimizeLogger.debugQuiet(strings[6], strings[3] + booleanValue + strings[8] + str);
            return booleanValue;
        } catch (NoSuchMethodException e) {
            hostContext.getErrorReporter().error(strings[4], strings[7], AppUtils.stackTraceToString(e));
            return false;
        } catch (IllegalAccessException e) {
            hostContext.getErrorReporter().error(strings[11], strings[2], AppUtils.stackTraceToString(e));
            return false;
        } catch (InvocationTargetException e) {
            hostContext.getErrorReporter().error(strings[10], strings[5], AppUtils.stackTraceToString(e));
            return false;
        }
    }

    /**
     * Only acts when verbose hooks are configured, and then passes level -1 to setLevel.
     */
    public static void resetLogLevel() {
        if (DebugConfig.verboseHooks) {
            setLevel(-1);
        }
    }

    /**
     * Runs a NoOpTask inline and logs before the reflective call. Any exception from that call,
     * including one caused by hookClass still being null, is logged rather than thrown.
     */
    public static void setLevel(int level) {
        if (DebugConfig.verboseHooks) {
            TaskDispatcher.runInline(new NoOpTask());
            ApptimizeLogger.errorFixedTag(strings[52], strings[51]);
            try {
                hookClass.getMethod(strings[50], int.class).invoke(null, level);
            } catch (Exception e) {
                ApptimizeLogger.errorFixedTag(strings[49], strings[48] + e);
            }
        }
    }

    /**
     * While branchFlag is 0, the first callback for a method asks the delegate to hook it, unless
     * a replacement already did, and argumentCount and flag reach the delegate only at that point.
     * Adding the same callback twice stores it twice, and dispatchCall then runs it twice. Any
     * other branchFlag only flips FlagState.toggled and records nothing.
     */
    static synchronized HookCallback registerHook(Method method, HookCallback callback, int argumentCount, boolean flag) {
        int branchFlag = BuildFlags.branchFlag;
        if (branchFlag == 0) {
            if (!hookCallbacks.containsKey(method)) {
                if (!replacements.containsKey(method)) {
                    delegate.hook(method, argumentCount, flag);
                }
                hookCallbacks.put(method, new CopyOnWriteArrayList<>());
            }

            hookCallbacks.get(method).add(callback);
            // Returns the callback it was given, so the caller can pass it to unregisterHook
            // later.
            return callback;
        }

        FlagState.toggled = !FlagState.toggled;
        return callback;
    }

    public static synchronized void registerHookIfEnabled(Method method, HookCallback methodHook) {
        if (!hooksEnabled()) {
            return;
        }
        registerHook(method, methodHook, 0, false);
    }

    /**
     * An unknown method is ignored. remove drops the first matching occurrence only. When the list
     * empties, the map entry goes and the delegate unhooks the method unless a replacement still
     * holds it.
     */
    static synchronized void unregisterHook(Method method, HookCallback methodHook) {
        CopyOnWriteArrayList<HookCallback> callbacks = hookCallbacks.get(method);
        if (callbacks == null) {
            return;
        }

        callbacks.remove(methodHook);
        if (callbacks.size() == 0) {
            hookCallbacks.remove(method);
            if (!replacements.containsKey(method)) {
                delegate.unhook(method);
            }
        }
    }

    public static synchronized void unregisterHookIfEnabled(Method method, HookCallback methodHook) {
        if (!hooksEnabled()) {
            return;
        }
        unregisterHook(method, methodHook);
    }

    /**
     * The hook is registered with argumentCount equal to the parameter count, which may be at most
     * 7. A method with 8 or more parameters throws IllegalArgumentException, but only when hooks
     * are enabled.
     */
    public static synchronized void registerArgumentHook(Method method, HookCallback methodHook) {
        if (hooksEnabled()) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length > 7) {
                throw new IllegalArgumentException(strings[84]);
            }

            registerHook(method, methodHook, parameterTypes.length, false);
        }
    }

    /**
     * Only hookCallbacks is checked. If the method already has any callback, this one is dropped;
     * a method that holds only a replacement still gets the callback.
     */
    public static synchronized void registerHookOnce(Method method, HookCallback methodArgumentInterceptor) {
        if (!hookCallbacks.containsKey(method)) {
            registerHookIfEnabled(method, methodArgumentInterceptor);
        }
    }

    public static synchronized void registerArgumentHookOnce(Method method, HookCallback methodArgumentReplacement) {
        if (!hookCallbacks.containsKey(method)) {
            registerArgumentHook(method, methodArgumentReplacement);
        }
    }

    /**
     * Returns false only when the method cannot be found. It returns true even if hooks were
     * disabled and nothing was registered, and the over-7-parameter IllegalArgumentException
     * propagates to the caller.
     */
    public static boolean tryRegisterArgumentHook(HookCallback cb, Class<?> c, String methodName, Class<?>... cs) {
        try {
            registerArgumentHook(ReflectUtils.findMethod(c, methodName, cs), cb);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Walks the class and then each superclass until getSuperclass returns null. Every declared
     * method with a matching name, including overloads, gets a registerHookOnce call. When
     * loopFlag is nonzero, only the first entry of each class's getDeclaredMethods array is
     * examined.
     */
    public static void registerHookByName(Class<?> c, String methodName, HookCallback cb) {
        int loopFlag = BuildFlags.loopFlag;
        if (c != null) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    registerHookOnce(method, cb);
                }

                if (loopFlag != 0) {
                    break;
                }
            }

            registerHookByName(c.getSuperclass(), methodName, cb);
        }
    }

    /**
     * Asks the delegate to hook the method only when branchFlag is 0 and the method is in neither
     * map. A later call for the same method overwrites the earlier invoker. When FlagState.toggled
     * is set, BuildFlags.branchFlag is incremented, which changes the branch taken by
     * registerHook, registerReplacement, installHooks and loadClassFromJar.
     */
    static synchronized void registerReplacement(Method method, MethodInvoker invoker) {
        int branchFlag = BuildFlags.branchFlag;
        if (branchFlag == 0 && !replacements.containsKey(method) && !hookCallbacks.containsKey(method)) {
            delegate.hook(method, 0, false);
        }

        replacements.put(method, invoker);

        if (FlagState.toggled) {
            branchFlag++;
            BuildFlags.branchFlag = branchFlag;
        }
    }

    /**
     * While active, View targets get the incoming result back untouched. Otherwise the call is
     * wrapped in a HookInvocation and handed to ThreadDispatcher, with guard counting the time
     * spent inside.
     */
    public static Object onHookedCall(Object hostObj, Method originalMethod, Object result, Object... arguments) {
        if (active && hostObj instanceof View) {
            return result;
        }

        guard.enter();
        try {
            return ThreadDispatcher.dispatch(strings[68], result, new HookInvocation(originalMethod, hostObj, result, arguments), false);
        } finally {
            guard.exit();
        }
    }

    /**
     * Both lookups are read together under the class lock, and the lock is released before any
     * invoker or callback runs. A replacement's return value becomes the result and the callbacks
     * are skipped. Otherwise each callback is notified and the original value is returned
     * unchanged. Tracer enter and exit are paired through finally.
     */
    private static Object dispatchCall(Object target, Method method, Object original, Object[] arguments) {
        int loopFlag = BuildFlags.loopFlag;
        if (HookTracing.tracer != null) {
            HookTracing.tracer.enter(method, arguments.length);
        }

        Object result;
        try {
            MethodInvoker methodInvoker;
            CopyOnWriteArrayList<HookCallback> callbacks;
            synchronized (MethodHooks.class) {
                methodInvoker = replacements.get(method);
                callbacks = hookCallbacks.get(method);
            }

            if (methodInvoker != null) {
                result = methodInvoker.invoke(method, target, original);
            } else {
                if (callbacks != null) {
                    // The copy-on-write iterator walks a snapshot, so a callback removed during
                    // the loop still runs for this call. When loopFlag is nonzero, only the first
                    // callback runs.
                    Iterator<HookCallback> it = callbacks.iterator();
                    while (it.hasNext()) {
                        it.next().onInvoke(method, target, arguments, original);
                        if (loopFlag != 0) {
                            break;
                        }
                    }
                }
                result = original;
            }
        } finally {
            if (HookTracing.tracer != null) {
                HookTracing.tracer.exit();
            }
        }

        return result;
    }

    static boolean isApi21OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Devices above API 28 are always blocked and reported. On API 23 to 28, a nonzero value in a
     * named static int field of Build.VERSION, or a failure reading it, also blocks. After that
     * the model lists and the manufacturer prefix decide. The result is the flag passed to
     * reportBlocked, so a blocked model with allowsBlockedModels true returns false and reports
     * nothing.
     */
    static boolean isBlockedDevice(HostContext hostContext) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return reportBlocked(hostContext, true, strings[65]);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (Build.VERSION.class.getField(strings[61]).getInt(null) != 0) {
                        return reportBlocked(hostContext, true, strings[62]);
                    }
                } catch (Exception e) {
                    return reportBlocked(hostContext, true, strings[60]);
                }
            }

            if (isBlockedModel()) {
                return reportBlocked(hostContext, !HookSupport.allowsBlockedModels(), strings[64]);
            } else {
                return Build.MANUFACTURER.toLowerCase().startsWith(strings[59]) ? reportBlocked(hostContext, true, strings[63]) : false;
            }
        }
    }

    /**
     * Reports only when the flag is true, and returns the flag so callers can use it directly as
     * their answer.
     */
    private static boolean reportBlocked(HostContext hostContext, boolean reportToServer, String str) {
        if (reportToServer) {
            hostContext.getErrorReporter().report(ErrorCode.HOOKS_UNAVAILABLE, new EventReason(str));
        }

        return reportToServer;
    }

    /**
     * Both values are lowercased. The manufacturer must start with the prefix entry, and then a
     * match on any one of six model substrings is enough.
     */
    public static boolean isBlockedVendorPrefixModel() {
        String model = Build.MODEL.toLowerCase();
        if (!Build.MANUFACTURER.toLowerCase().startsWith(strings[74])) {
            return false;
        } else if (model.contains(strings[69])) {
            return true;
        } else if (model.contains(strings[72])) {
            return true;
        } else if (model.contains(strings[73])) {
            return true;
        } else if (model.contains(strings[75])) {
            return true;
        } else if (model.contains(strings[71])) {
            return true;
        } else {
            return model.contains(strings[70]);
        }
    }

    public static boolean isBlockedModel() {
        return isBlockedVendorModel() || isBlockedVendorPrefixModel();
    }

    /**
     * Unlike the prefix check, the manufacturer must equal the entry exactly. Any of five model
     * substrings then matches.
     */
    public static boolean isBlockedVendorModel() {
        String model = Build.MODEL.toLowerCase();
        if (!Build.MANUFACTURER.toLowerCase().equals(strings[145])) {
            return false;
        } else if (model.contains(strings[143])) {
            return true;
        } else if (model.contains(strings[146])) {
            return true;
        } else if (model.contains(strings[144])) {
            return true;
        } else if (model.contains(strings[147])) {
            return true;
        } else {
            return model.contains(strings[142]);
        }
    }

    static boolean isApi23() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    /**
     * API 24 and 25 share one library set, as do 26 and 27, in installHooks; API 21, 22 and 28 or
     * later fall through to the default set.
     */
    static boolean isApi24Or25() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isApi26Or27() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    static boolean isApi28() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static boolean nativeLoadSuppressed() {
        return false;
    }

    /**
     * When branchFlag is nonzero, this just returns loadedFlag. Otherwise it makes one attempt per
     * process: loads the helper class, picks the delegate and candidate libraries, then loads the
     * first candidate that works. log=false, as used by startHooks, adds the disabled-setting and
     * blocked-device checks before anything is loaded.
     */
    private static boolean installHooks(Context context, HostContext hostContext, boolean log) {
        if (BuildFlags.branchFlag != 0) {
            return loadedFlag;
        }

        if (loadedFlag) {
            return injected;
        }

        if (!log) {
            if (HookSupport.isDisabled()) {
                reportBlocked(hostContext, true, strings[129]);
                return false;
            }

            if (isApi21OrLater() && isBlockedDevice(hostContext)) {
                return false;
            }
        }

        // Set before any load work, so a failure below is remembered and later calls return
        // injected (false) without retrying.
        loadedFlag = true;
        if (nativeLoadSuppressed()) {
            hostContext.getErrorReporter().error(strings[130], strings[115], Build.BRAND + strings[91] + Build.MODEL);
            return false;
        }

        List<String> libraries = new ArrayList<>();
        List<String> tagNames = new ArrayList<>();
        // allowThreadDiskWrites returns the previous policy, and the outer finally restores it on
        // every return path.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

        try {
            if (isApi21OrLater()) {
                hookClass = loadClassFromJar(context, strings[109], strings[120]);
                if (hookClass == null) {
                    return false;
                }

                ArtHookDelegate artDelegate = new ArtHookDelegate(hookClass, hostContext);
                delegate = artDelegate;
                // On arm64 the 64-bit candidate is added first and the 32-bit ARM candidate
                // second, so one device can have two entries; an ARM-only device gets just the
                // second.
                if (DeviceUtils.isArmAbi() || DeviceUtils.isArm64Abi()) {
                    if (DeviceUtils.isArm64Abi()) {
                        String library;
                        // Selection order is custom runtime, then API 23, then 24/25, then 26/27,
                        // and otherwise the default set.
                        if (artDelegate.isCustomRuntime()) {
                            library = CustomRuntimeLibraries.arm64Library();
                        } else if (isApi23()) {
                            library = Api23Libraries.arm64Library();
                        } else if (isApi24Or25()) {
                            library = Api24Libraries.arm64Library();
                        } else if (isApi26Or27()) {
                            library = Api26Libraries.arm64Library();
                        } else {
                            library = DefaultLibraries.arm64Library();
                        }

                        // An empty payload means there is no library for this combination. It is
                        // skipped, so libraries and tagNames stay the same length and share
                        // indices.
                        if (library.length() > 0) {
                            libraries.add(library);
                            if (artDelegate.isCustomRuntime()) {
                                tagNames.add(strings[93]);
                            } else if (isApi23()) {
                                tagNames.add(strings[133]);
                            } else if (isApi24Or25()) {
                                tagNames.add(strings[111]);
                            } else if (isApi26Or27()) {
                                tagNames.add(strings[119]);
                            } else {
                                tagNames.add(strings[113]);
                            }
                        }
                    }

                    String library;
                    if (artDelegate.isCustomRuntime()) {
                        library = CustomRuntimeLibraries.armLibrary();
                    } else if (isApi23()) {
                        library = Api23Libraries.armLibrary();
                    } else if (isApi24Or25()) {
                        library = Api24Libraries.armLibrary();
                    } else if (isApi26Or27()) {
                        library = Api26Libraries.armLibrary();
                    } else {
                        library = DefaultLibraries.armLibrary();
                    }

                    if (library.length() > 0) {
                        libraries.add(library);
                        if (artDelegate.isCustomRuntime()) {
                            tagNames.add(strings[127]);
                        } else if (isApi23()) {
                            tagNames.add(strings[107]);
                        } else if (isApi24Or25()) {
                            tagNames.add(strings[112]);
                        } else if (isApi26Or27()) {
                            tagNames.add(strings[95]);
                        } else {
                            tagNames.add(strings[103]);
                        }
                    }
                } else if (DeviceUtils.isX86Abi() || DeviceUtils.is64BitAbi()) {
                    if (DeviceUtils.is64BitAbi()) {
                        String library;
                        if (artDelegate.isCustomRuntime()) {
                            library = CustomRuntimeLibraries.x86_64Library();
                        } else if (isApi23()) {
                            library = Api23Libraries.x86_64Library();
                        } else if (isApi24Or25()) {
                            library = Api24Libraries.x86_64Library();
                        } else if (isApi26Or27()) {
                            library = Api26Libraries.x86_64Library();
                        } else {
                            library = DefaultLibraries.x86_64Library();
                        }

                        if (library.length() > 0) {
                            libraries.add(library);
                            if (artDelegate.isCustomRuntime()) {
                                tagNames.add(strings[104]);
                            } else if (isApi23()) {
                                tagNames.add(strings[90]);
                            } else if (isApi24Or25()) {
                                tagNames.add(strings[122]);
                            } else if (isApi26Or27()) {
                                tagNames.add(strings[134]);
                            } else {
                                tagNames.add(strings[92]);
                            }
                        }
                    }

                    String library;
                    if (artDelegate.isCustomRuntime()) {
                        library = CustomRuntimeLibraries.x86Library();
                    } else if (isApi23()) {
                        library = Api23Libraries.x86Library();
                    } else if (isApi24Or25()) {
                        library = Api24Libraries.x86Library();
                    } else if (isApi26Or27()) {
                        library = Api26Libraries.x86Library();
                    } else {
                        library = DefaultLibraries.x86Library();
                    }

                    if (library.length() > 0) {
                        libraries.add(library);
                        if (artDelegate.isCustomRuntime()) {
                            tagNames.add(strings[100]);
                        } else if (isApi23()) {
                            tagNames.add(strings[126]);
                        } else if (isApi24Or25()) {
                            tagNames.add(strings[97]);
                        } else if (isApi26Or27()) {
                            tagNames.add(strings[89]);
                        } else {
                            tagNames.add(strings[94]);
                        }
                    }
                } else {
                    // Any other ABI is reported and fails before a library is written.
                    hostContext.getErrorReporter().error(strings[124], strings[125], DeviceUtils.getCpuAbi());
                    return false;
                }
            } else {
                // Below API 21 a different embedded jar and HookDelegateImpl are used, with at
                // most one library for ARM or x86.
                hookClass = loadClassFromJar(context, strings[99], strings[98]);
                if (hookClass == null) {
                    return false;
                }

                delegate = new HookDelegateImpl(hookClass, hostContext);
                if (DeviceUtils.isArmAbi()) {
                    libraries.add(DalvikLibraries.armLibrary());
                    tagNames.add(strings[87]);
                } else if (DeviceUtils.isX86Abi()) {
                    libraries.add(DalvikLibraries.x86Library());
                    tagNames.add(strings[110]);
                } else {
                    hostContext.getErrorReporter().error(strings[101], strings[105], DeviceUtils.getCpuAbi());
                    return false;
                }
            }

            // Reached, for example, on an arm64 device whose 64-bit and 32-bit payloads are both
            // empty.
            if (libraries.isEmpty()) {
                hostContext.getErrorReporter().error(strings[88], strings[121], DeviceUtils.getCpuAbi());
                return false;
            }

            // One file in the app's files directory is reused; each candidate overwrites it before
            // the load call.
            File libFile = new File(context.getFilesDir().getPath(), strings[108]);

            try {
                // The first candidate whose load call returns sets injected and returns true. For
                // example, with two candidates, an InvocationTargetException from the first moves
                // on to the second; the same exception from the second is rethrown to the outer
                // handler.
                for (int libIndex = 0; libIndex < libraries.size(); ++libIndex) {
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(libFile))) {
                        os.write(Base64Codec.decode(libraries.get(libIndex)));
                    }
                    DebugTrace.init(hostContext);

                    try {
                        hookClass.getMethod(strings[135], String.class).invoke(null, libFile.getAbsolutePath());
                        injected = true;
                        ApptimizeLogger.debugQuiet(strings[118], strings[114] + tagNames.get(libIndex));
                        return true;
                    } catch (InvocationTargetException e) {
                        // only the last candidate library reports its failure
                        if (libIndex == libraries.size() - 1) {
                            throw e;
                        }
                    }
                }
            } catch (IOException e) {
                hostContext.getErrorReporter().error(strings[117], strings[132] + e.getClass().getName() + strings[123], AppUtils.stackTraceToString(e));
                return false;
            } catch (NoSuchMethodException e) {
                hostContext.getErrorReporter().error(strings[128], strings[131], AppUtils.stackTraceToString(e));
                return false;
            } catch (IllegalAccessException e) {
                hostContext.getErrorReporter().error(strings[106], strings[116], AppUtils.stackTraceToString(e));
                return false;
            } catch (InvocationTargetException e) {
                hostContext.getErrorReporter().error(strings[102], strings[96], AppUtils.stackTraceToString(e));
                return false;
            } finally {
                // Runs after a successful load as well as after a failure, so the library file
                // never stays on disk.
                libFile.delete();
            }

            return false;
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * The steps must run in this order: install, optional init, delegate acquire, delegate
     * install, self-test, activate, crash hooks. Any failure returns false with installed still
     * false. Once acquire succeeds, release runs on every path through finally.
     */
    public static synchronized boolean startHooks(Context context, HostContext hostContext, boolean installOption, String str, String str2) {
        if (isApi21OrLater() && DebugConfig.disableArtHooks) {
            return false;
        }

        preloadClasses();
        if (!installHooks(context, hostContext, false)) {
            ApptimizeLogger.debugQuiet(strings[18], strings[14]);
            return false;
        }

        // Calls init only when a value is given; installHooks has already run, so init reuses its
        // result.
        if (str != null) {
            init(hostContext, context, str, str2);
        }

        if (!delegate.acquire()) {
            ApptimizeLogger.debugQuiet(strings[21], strings[12]);
            return false;
        }

        try {
            if (!delegate.install(context, installOption)) {
                ApptimizeLogger.debugQuiet(strings[20], strings[17]);
                return false;
            }

            if (!installCoreHooks()) {
                ApptimizeLogger.debugQuiet(strings[15], strings[16]);
                return false;
            }

            if (!delegate.activate()) {
                ApptimizeLogger.debugQuiet(strings[19], strings[13]);
                return false;
            }

            CrashHookInstaller.installHooks();
        } finally {
            delegate.release();
        }

        installed = true;
        return true;
    }

    /**
     * Loads 26 classes by name before installHooks runs. The first exception stops the remaining
     * loads and is swallowed.
     */
    private static void preloadClasses() {
        try {
            Class.forName(strings[29]);
            Class.forName(strings[41]);
            Class.forName(strings[26]);
            Class.forName(strings[37]);
            Class.forName(strings[34]);
            Class.forName(strings[33]);
            Class.forName(strings[43]);
            Class.forName(strings[24]);
            Class.forName(strings[28]);
            Class.forName(strings[46]);
            Class.forName(strings[31]);
            Class.forName(strings[32]);
            Class.forName(strings[38]);
            Class.forName(strings[22]);
            Class.forName(strings[45]);
            Class.forName(strings[27]);
            Class.forName(strings[35]);
            Class.forName(strings[44]);
            Class.forName(strings[39]);
            Class.forName(strings[36]);
            Class.forName(strings[47]);
            Class.forName(strings[25]);
            Class.forName(strings[42]);
            Class.forName(strings[23]);
            Class.forName(strings[30]);
            Class.forName(strings[40]);
        } catch (Exception e) {
        }
    }

    /**
     * Both wrappers use delegate directly, so installHooks must have assigned it first.
     */
    public static boolean tryAcquireDelegate() {
        return delegate.acquire();
    }

    public static void releaseDelegate() {
        delegate.release();
    }

    /**
     * Installed, paused, testMode true and enabled false gives true. Not installed gives false
     * whatever the other flags are.
     */
    public static synchronized boolean hooksEnabled() {
        boolean result;

        if (!installed) {
            result = false;
        } else if (paused) {
            result = testMode;
        } else {
            result = enabled;
        }

        return result;
    }

    /**
     * True only after markPrepared and before startHooks completes successfully.
     */
    public static synchronized boolean isPendingInstall() {
        boolean result;

        if (!prepared) {
            result = false;
        } else if (installed) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Ignores paused and testMode and reports only installed and enabled.
     */
    public static synchronized boolean isRunning() {
        boolean result;

        if (!installed) {
            result = false;
        } else if (!enabled) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Ignores installed and prepared; false only when enabled and testMode are both false.
     */
    public static synchronized boolean isAllowed() {
        boolean result;

        if (!enabled && !testMode) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public static boolean didHookSucceed() {
        return hookSucceeded;
    }

    /**
     * True while any onHookedCall is between guard.enter and guard.exit, as counted by guard.
     */
    public static boolean isDispatching() {
        return guard.depth() > 0;
    }

    /**
     * Written without the class lock; the volatile field makes the change visible to onHookedCall
     * on other threads.
     */
    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    public static synchronized void resume() {
        paused = false;
    }

    public static synchronized void pause() {
        paused = true;
    }

    /**
     * Logs only when test mode is turned off.
     */
    public static synchronized void setTestMode(boolean enable) {
        testMode = enable;
        if (!testMode) {
            ApptimizeLogger.infoFixedTag(strings[67], strings[66]);
        }
    }

    /**
     * Logs only when hooks are turned off.
     */
    public static synchronized void setEnabled(boolean enable) {
        enabled = enable;
        if (!enabled) {
            ApptimizeLogger.infoFixedTag(strings[0], strings[1]);
        }
    }

    public static void markPrepared() {
        prepared = true;
    }

    /**
     * Six outcomes. Not prepared comes first; prepared with enabled and testMode both false comes
     * next. Then not installed, then both on, then enabled only, and otherwise testMode only. For
     * example, prepared and installed with enabled false and testMode true yields strings[55].
     */
    public static synchronized String getStatus() {
        String status;
        if (!prepared) {
            status = strings[53];
        } else if (enabled || testMode) {
            if (!installed) {
                status = strings[54];
            } else if (enabled && testMode) {
                status = strings[56];
            } else if (enabled) {
                status = strings[58];
            } else {
                status = strings[55];
            }
        } else {
            status = strings[57];
        }

        return status;
    }

    /**
     * On API 26 and later disk I/O is permitted, and the caller's policy is restored in finally.
     * The jar is written to a temp file and renamed, so the final name only appears once writing
     * is done, and an existing file at that name is reused as-is. Any listed reflective or I/O
     * failure yields null, which installHooks treats as failure.
     */
    private static Class<?> loadClassFromJar(Context context, String encodedJar, String jarName) {
        StrictMode.ThreadPolicy threadPolicy;
        Class<?> cls;
        threadPolicy = StrictMode.getThreadPolicy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StrictMode.setThreadPolicy(ThreadPolicies.permitDiskIo());
        }

        try {
            byte[] data = Base64Codec.decode(encodedJar);
            File file = new File(context.getCacheDir(), strings[77] + jarName + strings[80]);
            Object loader = file;
            if (BuildFlags.branchFlag == 0) {
                if (!file.exists()) {
                    File tempFile = File.createTempFile(strings[76], strings[79], context.getCacheDir());
                    try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(tempFile))) {
                        jarOutputStream.putNextEntry(new JarEntry(strings[78]));
                        jarOutputStream.write(data);
                        jarOutputStream.closeEntry();
                    }
                    tempFile.renameTo(file);
                }

                // Constructs the named loader class with the jar path, the cache directory path,
                // null and this class's loader as parent, all resolved by reflection.
                loader = Class.forName(strings[82]).getConstructor(String.class, String.class, String.class, ClassLoader.class).newInstance(file.getPath(), context.getCacheDir().getAbsolutePath(), null, MethodHooks.class.getClassLoader());
            }

            // Calls a one-String method on the loader to obtain the helper class by name, with a
            // cast to Class.
            return (Class<?>) loader.getClass().getMethod(strings[83], String.class).invoke(loader, strings[81]);
        } catch (ClassNotFoundException ignored) {
            cls = null;
        } catch (InvocationTargetException ignored) {
            cls = null;
        } catch (InstantiationException ignored) {
            cls = null;
        } catch (NoSuchMethodException ignored) {
            cls = null;
        } catch (IllegalAccessException ignored) {
            cls = null;
        } catch (IOException ignored) {
            cls = null;
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }

        return cls;
    }

    /**
     * Returns a fixed entry from the table.
     */
    static String getLabel() {
        return strings[148];
    }

    /**
     * Package-level entry point that forwards straight to dispatchCall with the same arguments.
     */
    static Object dispatchHookedCall(Object target, Method method, Object original, Object[] arguments) {
        return dispatchCall(target, method, original, arguments);
    }
}
