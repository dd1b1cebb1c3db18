/*
 * Exposes the SDK's public entry points and the callback interfaces that apps implement. setup
 * builds every part once in a fixed order: first logging, storage components and lifecycle
 * trackers, then the stores, the config manager, the dashboard link and the view client. It
 * creates the core last, publishes it with the options in static fields, and only then lets held
 * events go. The static getters build a new provider on each call. Private nested classes adapt
 * the app's context, preferences, activity callbacks and connectivity to the interfaces the parts
 * expect.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public final class Apptimize {
    static int controlFlag;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    private Apptimize() {
    }

    static final String TAG = Apptimize.class.getSimpleName();

    // The running SDK (SessionStateHolder, the providers' tasks); null until setup.
    static ApptimizeCore runningCore;

    // The options setup was given, handed to the providers; null until setup.
    static ApptimizeOptions options;

    /** The running SDK's test infos (ApptimizeCore.getTestInfos); null before setup. */
    public static Map<String, ApptimizeTestInfo> getTestInfos() {
        // A new provider is built on every call, with whatever options setup last stored, which
        // are null before setup.
        return new TestInfoProvider(options).get();
    }

    /** The running SDK's customer user id (ApptimizeCore.getEnvironmentName); null before setup. */
    public static String getEnvironmentName() {
        return new EnvironmentNameProvider().get();
    }

    /** The running SDK's value of a string variable (ApptimizeCore.getVariableValue); the default before setup. */
    public static String getVariableValue(String name, String defaultValue) {
        return new StringVariableProvider(defaultValue, name, options).get();
    }

    /**
     * Starts the SDK for this app and joins its parts. The returned core's public
     * methods are the SDK's API.
     */
    public static synchronized ApptimizeCore setup(Context context, String appKey, ApptimizeOptions options) {
        // The application context is used throughout, and the cast at registration requires it to
        // be the Application.
        Context appContext = context.getApplicationContext();
        // Starts empty; validation and every later settings read (debug, server, sync) use this
        // same object.
        Properties properties = new Properties();
        ApptimizeCore.validateProperties(properties);
        boolean debug = ApptimizeCore.readDebugEnabled(properties);

        HostContext hostContext = new HostContext(appContext);
        DebugTrace.init(hostContext);
        DebugFileLog.init(hostContext, appContext);
        // The components' start and cleanup, before any part opens or creates its files.
        ComponentHolder primary = new Holder(appContext);
        ComponentHolder secondary = new Holder(appContext);
        ApptimizeCore.initializeComponents(primary, secondary, appContext, hostContext);
        if (DeviceUtils.hasActivityInOtherProcess(appContext)) {
            hostContext.getState().start(appContext);
        }

        // The app's activity lifecycle, fed to both trackers.
        EventCollector lifecycle = new EventCollector();
        ((Application) appContext).registerActivityLifecycleCallbacks(lifecycle);
        ComponentInitializer initializer = new ComponentInitializer(appContext, hostContext, true, debug);
        // Both trackers are fed by the one collector and share one initializer.
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(lifecycle, hostContext, initializer);
        ForegroundTracker foreground = new ForegroundTracker(lifecycle, hostContext, initializer);

        ServerSettings serverSettings = new ServerSettings();
        ConfigClient client = new ConfigClient();
        String installId = DeviceUtils.fetchInstallId(appContext, hostContext);
        UiTaskDispatcher uiDispatcher = new UiTaskDispatcher();
        ImageCache imageCache = new ImageCache(appContext, uiDispatcher, ExecutorHolder.background,
                new NetworkPolicy(appContext), hostContext);
        // Both DeviceAttributes and EventStore use the primary holder, so they share its
        // component.
        DeviceAttributes deviceAttributes = new DeviceAttributes(primary, hostContext);
        AttributeStore attributeStore = new AttributeStore();
        EventStore eventStore = new EventStore(primary, deviceAttributes, attributeStore, new PendingEvents(), hostContext,
                new PendingCounter(), new TaskQueue(ExecutorHolder.serialQueue));
        // Events and the user id sent while the start runs wait until it has finished.
        EntryHandler entries = new EntryHandler(new EntryHandler.Owner(), eventStore.sender);
        // The handler was built around the store's current sender, and replacing the field routes
        // every later send through the handler. Assigning first would make the handler wrap
        // itself.
        eventStore.sender = entries;
        DataStore dataStore = new DataStore(new ConfigHolder(primary, hostContext, false), eventStore, attributeStore,
                new ConfigStore(primary, hostContext), deviceAttributes, new FlagStore(), new SettingsStore(client),
                new EnrollmentStore(hostContext.getClock()), null, null, null, null, new AppSettings(appContext),
                appKey, installId, null, new HashMap<String, Object>(), new HashMap<String, Object>(), primary, secondary,
                new ExtraSource(imageCache), new SyncClient(), appContext, hostContext, serverSettings, debug, true);
        // The lifecycle tracker is registered on the data store before the config manager is
        // created.
        dataStore.registerCallback(tracker);
        // The early metadata fetch, which ConfigManager.create takes up; with no server named, create fetches.
        String server = ConfigManager.readServer(properties);
        if (server != null) {
            ConfigManager.startEarlyFetch(client, Collections.singletonList(server), appKey);
        }
        ConfigManager configManager = ConfigManager.create(client, dataStore, properties, new CountDownLatch(1),
                new ExperimentCache(), foreground, serverSettings, hostContext, false);

        // The dashboard link: suspended in the background, told of events and test runs.
        final ServerCommandHandler link = new ServerCommandHandler(appKey, String.valueOf(hostContext.getSession().getId()),
                installId, server != null ? server : "", new ConnectionFactoryImpl(null), dataStore, configManager,
                hostContext, ApptimizeCore.readDisableSync(properties));
        // Attached to the tracker and added as a run listener, so the link follows activity state
        // and hears about test runs.
        link.attach(tracker);
        dataStore.addRunListener(link);

        // The view client: follows the activities, takes the engine's config and the dashboard's commands.
        PropertyRegistry registry = new PropertyRegistry();
        AutoCompleteBindings.registerBindings(registry);
        ProgressBarBindings.registerBindings(registry);
        // The link is final so that this sender can capture it, and image messages reach the
        // dashboard through the link's sendEvent.
        ImageListener imageListener = new ImageListener(uiDispatcher, ExecutorHolder.background, new ImageListener.Sender() {
            @Override
            public void send(JSONObject message) {
                link.sendEvent(message);
            }
        });
        ClientCore clientCore = new ClientCore(uiDispatcher, registry, imageCache, dataStore, imageListener);
        link.setDelegate(new ClientCallbacks(clientCore, null));
        // Added to the collector, so the view client's dispatcher follows the same activity
        // callbacks as the trackers.
        lifecycle.addRecord(new ViewClientFeed(uiDispatcher, clientCore));
        // The hook installer is created and given the client only when startHooks reports that
        // hooks started.
        if (MethodHooks.startHooks(appContext, hostContext, false, null, null)) {
            new HookInstaller(uiDispatcher, hostContext).addListener(clientCore);
        }

        ApptimizeCore core = new ApptimizeCore(dataStore, link, hostContext, appContext, appKey, primary, secondary,
                options, properties, true);
        // The core and options are published before entries.ready, so events held during setup go
        // out only after the getters can see the running SDK.
        runningCore = core;
        Apptimize.options = options;
        entries.ready();
        return core;
    }

    // Logs why the SDK holds back (ComponentInitializer: platform too old).
    static void warnUnsupported(String message) {
        ApptimizeLogger.warning(TAG, message);
    }

    // The server has paused this app (ComponentInitializer.applyResponse): the running SDK stops.
    static void shutdownRunningCore() {
        // Read once into a local, so a concurrent setup replacing the field cannot change the core
        // between the null check and the call.
        ApptimizeCore core = runningCore;
        if (core != null) {
            core.getDataStore().shutdown();
        }
    }

    // A storage holder of the running SDK: its own component over the app's context.
    private static final class Holder implements ComponentHolder {
        /**
         * Each holder builds its own component, so the primary and secondary holders never share
         * one.
         */
        private final Component component = ComponentFactory.createComponent();
        private final Context context;

        Holder(Context context) {
            this.context = context;
        }

        @Override
        public Component getComponent() {
            return component;
        }

        @Override
        public Context getContext() {
            return context;
        }
    }

    // The app's own settings (its default shared preferences): the APP_SETTINGS attributes and key rules.
    private static final class AppSettings implements KeyValueSource {
        private final SharedPreferences preferences;

        AppSettings(Context context) {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public Map<String, Object> getAll() {
            // A copy, so callers can change the map without touching the preferences.
            return new HashMap<String, Object>(preferences.getAll());
        }

        @Override
        public Object get(String key) {
            // Reads the full preference map on every lookup; a missing key gives null.
            return preferences.getAll().get(key);
        }

        @Override
        public boolean contains(String key) {
            return preferences.contains(key);
        }

        @Override
        public boolean hasFlag(String key) {
            // A missing key counts as false.
            return preferences.getBoolean(key, false);
        }
    }
    // Feeds the app's activities to the view client's dispatcher and brings its views up to date on resume.
    private static final class ViewClientFeed implements Record {
        private final UiTaskDispatcher dispatcher;
        private final ClientCore clientCore;

        ViewClientFeed(UiTaskDispatcher dispatcher, ClientCore clientCore) {
            this.dispatcher = dispatcher;
            this.clientCore = clientCore;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            dispatcher.onResume(activity);
            // The dispatcher learns of the new activity first, so the refresh can work on it.
            clientCore.refresh();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            dispatcher.onPause(activity);
        }

        @Override
        public void onActivityCreated(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }
    }

    // Image downloads wait while the device has no network connection.
    private static final class NetworkPolicy implements DownloadPolicy {
        private final Context context;

        NetworkPolicy(Context context) {
            this.context = context;
        }

        @Override
        public boolean isDownloadBlocked() {
            // getSystemService may return null, and a missing manager is treated like having no
            // network.
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
            // Blocked when there is no active network or it is not connected.
            return network == null || !network.isConnected();
        }
    }
}
