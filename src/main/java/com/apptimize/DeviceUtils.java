package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small utility methods for getting device information, and making sure we're
 * on the main thread when we need to be, etc.
 */
public class DeviceUtils {

    /**
     * Encoded string constants, decoded when the class is loaded.
     */
    private static final String[] stringTable;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        stringTable = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            stringTable[index] = decode(encoded[index]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public final static String TAG = DeviceUtils.class.getSimpleName();

    private static Boolean isFirstRun = null;
    private static Boolean versionChanged = null;

    /**
     * Values we're required to see in the certificate used to sign an APK to be
     * recognized as a debug APK.
     */
    private static final Set<String> requiredCertTokens = new HashSet<String>(Arrays.asList(stringTable[51], stringTable[52], stringTable[53]));

    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    /**
     * Cache of whether the app is in debug mode. This won't change during the
     * life of the process, so we can safely cache it.
     */
    private static Boolean debuggableCache = null;

    private static String cpuAbiCache = null;

    /**
     * Get the device's install id from persistent storage, or take the opportunity to generate a new one.
     */
    public static String fetchInstallId(Context context, HostContext hostContext) {
        context = context.getApplicationContext();
        final AtomicReference<String> ref = new AtomicReference<>(null);
        ref.set(KeyValueStore.getInstance().getString(context, stringTable[50], null));
        if (ref.get() == null) {
            KeyValueStore.getInstance().update(context, new InstallIdProvider(ref));
        }
        return ref.get();
    }

    /**
     * Has the SDK detected this is the first run? This is based on the lifetime
     * of our preferences data.
     *
     * @param context app context for checking and storing app version
     * @param hostContext HostContext for logging
     * @return true if this is first run
     */
    public static boolean checkFirstRun(Context context, HostContext hostContext) {
        if (isFirstRun == null) {
            checkAppVersion(context, hostContext);
        }
        return isFirstRun;
    }

    public static boolean checkVersionChanged(Context context, HostContext hostContext) {
        if (versionChanged == null) {
            checkAppVersion(context, hostContext);
        }
        return versionChanged;
    }

    /**
     * Checks if app version has changed since last run
     *
     * @param context app context for checking and storing app version
     * @param hostContext HostContext for logging
     */
    private static void checkAppVersion(Context context, HostContext hostContext) {
        isFirstRun = false;
        versionChanged = false;

        //always update the stored version to current version, if it's different
        String thisVersion;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info;
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            thisVersion = info.versionName + ' ' + info.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            ApptimizeLogger.errorThrowable(TAG, stringTable[22], nnfe);
            return;
        }
        String lastVersion = KeyValueStore.getInstance().getString(context, stringTable[21], null);
        isFirstRun = lastVersion == null;
        if (lastVersion == null || !thisVersion.equals(lastVersion)) {
            versionChanged = true;
            KeyValueStore.getInstance().putString(context, stringTable[23], thisVersion);
        }
    }

    public static String getStoredDeviceKey(Context context) {
        return KeyValueStore.getInstance().getString(context, stringTable[17], null);
    }

    public static void setStoredToken(Context context, String token) {
        KeyValueStore.getInstance().update(context, new TokenWriter(token));
    }

    /**
     * Are we on the main (UI) thread?
     *
     * @return true if we are on the main thread
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Is current activity focused?
     *
     * @param context context to get activity from
     * @return activity focused state, false if current activity can't be found
     */
    public static boolean isActivityFocused(Context context) {
        Activity activity = getCurrentActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Try to figure out the current activity from the given context. If
     * possible, the suggested context would be an activity, since those can be
     * used to detect focus.
     *
     * @param context hopefully an activity
     * @return the current activity if found or null
     */
    public static Activity getCurrentActivity(Context context) {
        //input is an activity
        if (context instanceof Activity) {
            return (Activity) context;
        }
        //input is a ContextWrapper
        if (context instanceof ContextWrapper) {
            ContextWrapper appContext = (ContextWrapper) context;
            Context baseContext = appContext.getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        //let's do nasty things
        MethodHooks.tryAcquireDelegate();
        try {
            Class activityThreadClass;
            activityThreadClass = Class.forName(stringTable[44]);
            Method getMain = activityThreadClass.getMethod(stringTable[36]);
            Object activityThread = getMain.invoke(null);
            Field resources = activityThreadClass.getDeclaredField(stringTable[41]);
            resources.setAccessible(true);
            Object collection = resources.get(activityThread);
            if (collection == null) {
                return null;
            }
            Collection values = ((Map<?, ?>) collection).values();
            for (Object activityRecord : values) {
                Class activityRecordClass = activityRecord.getClass();
                Field paused = activityRecordClass.getDeclaredField(stringTable[48]);
                paused.setAccessible(true);
                if (!paused.getBoolean(activityRecord)) {
                    Field activity = activityRecordClass.getDeclaredField(stringTable[43]);
                    activity.setAccessible(true);
                    return (Activity) activity.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, stringTable[37], e);
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, stringTable[47], e);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, stringTable[45], e);
        } catch (NoSuchFieldException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, stringTable[38], e);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, stringTable[42], e);
        } catch (ClassCastException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, stringTable[46], e);
        } catch (NullPointerException e) {
            ApptimizeLogger.errorQuietThrowable(TAG, stringTable[40], e);
        } catch (Exception e) {
            ApptimizeLogger.errorQuietThrowable(TAG, stringTable[39], e);
        } finally {
            MethodHooks.releaseDelegate();
        }
        return null;
    }

    /**
     * Is this a debug build? Checks the debuggable flag and the signing
     * certificate.
     *
     * @return true if we are a debug build
     */
    public static synchronized boolean isDebuggable(Context context, HostContext hostContext) {
        if (debuggableCache == null) {
            debuggableCache = checkIsDebugBuild(context, hostContext);
        }
        return debuggableCache;
    }

    private static boolean checkIsDebugBuild(Context context, HostContext hostContext) {
        //application flag
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        //certificate authority
        final PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.warningFixedTagThrowable(TAG, stringTable[3], e);
            return false;
        }
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance(stringTable[4]);
        } catch (CertificateException e) {
            ApptimizeLogger.warningFixedTagThrowable(TAG, stringTable[5], e);
            return false;
        }
        for (Signature signature : info.signatures) {
            try {
                final ByteArrayInputStream certStream = new ByteArrayInputStream(signature.toByteArray());
                final X509Certificate x509cert = (X509Certificate) cf.generateCertificate(certStream);
                final String x500Name = x509cert.getSubjectX500Principal().getName();
                final Set<String> nameSet = new HashSet(Arrays.asList(x500Name.split("")));
                if (nameSet.containsAll(requiredCertTokens)) {
                    return true;
                }
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && hostContext != null) {
                    hostContext.getErrorReporter().report(ErrorCode.DEBUG_CERTIFICATE, new CertificateEvent(x509cert));
                }
            } catch (CertificateException e) {
                ApptimizeLogger.warningThrowable(TAG, stringTable[2], e);
            }
        }
        return false;
    }

    /**
     * Get the name for a specific device. If a custom name has not been
     * explicitly given, this builds a default name from the device model and
     * the beginning of the app key.
     *
     * @param options one of the options passed by the user explicitly
     * @param appKey the app key, or part of it
     * @return a descriptive name for this device
     */
    public static String getDeviceName(ApptimizeOptions options, String appKey) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        } else {
            return Build.MODEL + " " + appKey.substring(0, 6);
        }
    }

    public static JSONObject buildDeviceInfo(Context context, boolean fromAlgorithm) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(stringTable[15], stringTable[12]);
        deviceInfo.put(stringTable[14], stringTable[16]);
        deviceInfo.put(stringTable[13], Build.VERSION.RELEASE);
        deviceInfo.put(stringTable[10], fromAlgorithm);
        deviceInfo.put(stringTable[11], DeviceUtils.getVersionName(context));
        return deviceInfo;
    }

    public static String getCpuAbi() {
        if(cpuAbiCache != null){
            return cpuAbiCache;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            cpuAbiCache = Build.SUPPORTED_ABIS[0];
        } else {
            cpuAbiCache = Build.CPU_ABI;
        }
        return cpuAbiCache;
    }

    public static boolean isArmAbi() {
        String abi = getCpuAbi();
        return abi.startsWith(stringTable[9]) && !abi.equals(stringTable[8]) && !isX86Abi();
    }

    public static boolean isX86Abi() {
        String abi = getCpuAbi();
        return abi.equals(stringTable[34]) || abi.startsWith(stringTable[33]);
    }

    public static boolean is64BitAbi() {
        String abi = getCpuAbi();
        return abi.endsWith(stringTable[35]);
    }

    public static boolean isArm64Abi() {
        String abi = getCpuAbi();
        return abi.equals(stringTable[25]);
    }

    private static ClipData getClipData(final Context context) {
        if (isOnMainThread()) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(stringTable[26]);
                if (clipboard == null) {
                    ApptimizeLogger.warningFixedTag(TAG, stringTable[29]);
                    return null;
                }
                return clipboard.getPrimaryClip();
            } catch (SecurityException e) {
                ApptimizeLogger.warningFixedTag(TAG, stringTable[27]);
                return null;
            } catch (NullPointerException e) {
                // Nothing we can do.
                return null;
            }
        }
        else {
            final AtomicReference<ClipData> ref = new AtomicReference<>(null);
            Thread thread = new ClipboardReaderThread(context, ref);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Not fatal; report no clip data.
                ApptimizeLogger.infoFixedTag(TAG, stringTable[28]);
                //Clear the status flag
                Thread.interrupted();
                return null;
            }
            return ref.get();
        }
    }

    public static String getClipboardText(Context context) {
        ClipData clipData = getClipData(context);
        if (clipData == null || clipData.getItemCount() == 0) {
            ApptimizeLogger.verboseFixedTag(TAG, stringTable[24]);
            return null;
        }
        CharSequence clipboardText = clipData.getItemAt(0).getText();
        return clipboardText == null ? null : clipboardText.toString();
    }

    /**
     * Is the current running process the app's main process?
     *
     * @return true if running in the main process for the app
     */
    public static boolean isMainProcess(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String mainProcessName = packageInfo.applicationInfo.processName;
            String currentProcessName = getCurrentProcessName(context);
            return mainProcessName.equals(currentProcessName);
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorFixedTag(TAG, stringTable[0]);
            return false;
        }
    }

    public static boolean hasActivityInOtherProcess(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                return false;
            }
            for (ActivityInfo activity : packageInfo.activities) {
                if (!activity.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorFixedTag(TAG, stringTable[1]);
            return true;
        }
    }

    /**
     * Find the name of the process we're running in, or an empty string if it
     * can't be found.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(stringTable[20]);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            ApptimizeLogger.warningFixedTag(TAG, stringTable[19]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        ApptimizeLogger.warningFixedTag(TAG, stringTable[18]);
        return "";
    }

    public static String getServiceProcessName(Context context, String className) {

        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);

            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    if (service.name != null && service.name.equals(className)) {
                        return service.processName;
                    }
                }
            }
            ApptimizeLogger.warningFixedTag(TAG, stringTable[32] + className + stringTable[30]);
            return "";

        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorFixedTag(TAG, stringTable[31]);
            return "";
        }
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            ApptimizeLogger.errorThrowable(TAG, stringTable[7], nnfe);
            versionName = stringTable[6];
        }
        return versionName;
    }

    public static String getDeviceDisplayName() {
        String manufacturer = Build.MANUFACTURER;
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + ' ' + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * Run a task on the main thread.
     * @param task the task to run
     */
    public static void runOnMainThread(Task task) {
        TaskRunnable runnable = new TaskRunnable(task);
        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else {
            ExecutorHolder.executor.submit(runnable);
        }
    }

    /**
     * @return File at a fixed path under external storage
     */
    public static File getStorageFile() {
        File file = null;
        StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            file = new File(Environment.getExternalStorageDirectory(), stringTable[49]);
        } finally {
            StrictMode.setThreadPolicy(originalThreadPolicy);
        }
        return file;
    }

    public static void tagThreadForTraffic() {
        int tag = (int) Thread.currentThread().getId();
        while (tag >= -256 && tag <= -1) {
            tag += 100;
        }
        TrafficStats.setThreadStatsTag(tag);
    }
}
