/*
 * Keeps the view changes in force as one RuleMatcher in currentState, rebuilt from the active
 * tests, the styles and the editor's changes. A data-store change, new styles and new editor
 * changes each submit a ConfigRefreshTask to the background executor. The validator reports
 * whether the tests' images are loaded and starts a load if they are not, while the listener
 * builds the new state from the tests. Binders are kept per root view; asking for a root's state
 * reuses its binder and moves it to currentState, or makes a new one.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

// The visual client core: binds the resumed activity, its popups and dialogs and its fragments
// to the view changes of the running tests, the styles and the dashboard's editor, and reports
// each bound screen to its state listener.
class ClientCore implements ChangeListener {
    static final String TAG = ClientCore.class.getSimpleName();
    static int debugFlag;
    static int mode;

    interface Validator {
        boolean validate(List<ActiveTest> tests);
    }

    interface ConfigListener {
        void onConfigLoaded(List<ActiveTest> tests);
    }

    interface StateListener {
        void onState(JSONObject state);
    }

    interface PagerListener {
        void onFragmentAttached(Object fragment);
    }

    interface MessageSink {
        void handle(JSONObject message);
    }

    private final UiTaskDispatcher uiDispatcher;
    private final ImageCache imageCache;
    private final CallbackHandler callbackHandler;
    /**
     * Bound to the main looper, so everything posted through it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    final DataStore configStore;
    final Validator validator;
    final ConfigListener listener;
    final Dispatcher dispatcher = new Dispatcher();
    final EditorState state = new EditorState();
    /**
     * submit runs a task on the shared background executor, while enqueue hands it to the UI
     * dispatcher.
     */
    final Worker executor = new Worker();
    final MessageSink messageHandler;
    final BinderMap binders = new BinderMap();
    final Updater updater = new Updater();
    final StateListener stateListener;
    final PagerListener pagerListener;
    // fragments known to be shown or not; consulted only when enabled (a switch left at false)
    final Map<Object, Boolean> fragmentsVisible = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    boolean enabled;
    final ExecutorService styleExecutor = ExecutorHolder.background;
    /**
     * Written by buildState and read on other threads whenever a binder is created or updated,
     * with no lock; it starts empty, so nothing applies before the first build.
     */
    volatile RuleMatcher currentState = RuleMatcher.empty();

    // an image load for the active tests is in progress
    private boolean reloading;
    /**
     * These lists are guarded by this object's lock, together with reloading. They are swapped
     * whole and never edited in place, so a copy taken under the lock stays valid.
     */
    private List<ViewChange> styleChanges = Collections.emptyList();
    private Integer styleVersion;
    private List<ViewChange> editorChanges = Collections.emptyList();

    /**
     * Wires the callbacks. The image listener serves both as the state listener and as the cache's
     * listener, and every change in the data store submits a refresh task to the background
     * executor.
     */
    ClientCore(UiTaskDispatcher uiDispatcher, PropertyRegistry propertyRegistry, final ImageCache imageCache, DataStore dataStore, ImageListener imageListener) {
        this.uiDispatcher = uiDispatcher;
        this.imageCache = imageCache;
        this.configStore = dataStore;
        this.stateListener = imageListener;
        this.callbackHandler = new CallbackHandler(propertyRegistry, uiDispatcher);
        this.validator = new Validator() {
            @Override
            public boolean validate(List<ActiveTest> tests) {
                return imagesReady(tests);
            }
        };
        this.listener = new ConfigListener() {
            @Override
            public void onConfigLoaded(List<ActiveTest> tests) {
                buildState(tests);
            }
        };
        this.messageHandler = new MessageSink() {
            @Override
            public void handle(JSONObject message) {
                imageCache.handleResponse(message);
            }
        };
        this.pagerListener = new PagerListener() {
            @Override
            public void onFragmentAttached(Object fragment) {
                updater.scheduleUpdate();
            }
        };
        imageCache.setListener(imageListener);
        dataStore.addDataListener(new Callback() {
            @Override
            public void invoke() {
                executor.submit(new ConfigRefreshTask(ClientCore.this, true));
            }
        });
    }

    /**
     * Takes the core's lock, the same one imagesReady uses, so setting the flag here cannot
     * interleave with the check-and-set there.
     */
    static void setReloading(ClientCore core, boolean reloading) {
        synchronized (core) {
            core.reloading = reloading;
        }
    }

    // A change from the dashboard's editor, added to those it has sent.
    static void handleMessage(ClientCore core, JSONObject message) {
        List<ViewChange> changes;
        synchronized (core) {
            changes = new ArrayList<ViewChange>(core.editorChanges);
        }
        changes.add(ViewChange.fromJson(message));
        core.setEditorChanges(changes);
    }

    // Binds the current activity again (on the UI thread, once an activity is resumed).
    void refresh() {
        uiDispatcher.dispatch(new ActivityTracker(this));
    }

    Iterable<ViewExperimentBinder> getBinders() {
        return binders.all();
    }

    boolean isEnabledFor(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Reuses the binder already kept for the activity's root view and moves it to the current
     * state. Otherwise it builds a new binder that is not yet stored, which is left to applyState.
     */
    ViewExperimentBinder createEnabledState(Activity activity) {
        ViewExperimentBinder binder = binders.get(ViewUtils.getRootView(activity));
        if (binder == null) {
            return ViewExperimentBinder.forActivity(activity, currentState, callbackHandler);
        }
        binder.updateVariant(currentState);
        return binder;
    }

    ViewExperimentBinder createEnabledState(Activity activity, ViewHost popup, View root) {
        ViewExperimentBinder binder = binders.get(root);
        if (binder == null) {
            return ViewExperimentBinder.forView(popup, activity, root, currentState, callbackHandler);
        }
        binder.updateVariant(currentState);
        return binder;
    }

    // A screen that is not bound is reported by its subject alone.
    JSONObject createDisabledState(Activity activity) {
        return SubjectFactory.create("", activity.getClass(), null).toJson();
    }

    JSONObject createDisabledState(Activity activity, ViewHost popup) {
        return SubjectFactory.create("", popup.getOwner().getClass(), activity.getClass()).toJson();
    }

    // Makes the binder the one of the root view; null unbinds the root, reverting its changes.
    void applyState(ViewExperimentBinder binder, View root) {
        // put and remove both return the earlier binder. An earlier binder that differs is moved
        // to the empty state so its changes are taken back, while putting the same binder again
        // leaves it alone. For example, a dismissed popup passes null here, and its root's binder
        // is removed and emptied.
        ViewExperimentBinder previous = binder == null ? binders.remove(root) : binders.put(root, binder);
        if (previous != null && previous != binder) {
            previous.updateVariant(RuleMatcher.empty());
        }
    }

    ViewExperimentBinder createBinder(Object fragment, View root, Integer position) {
        return ViewExperimentBinder.forObject(fragment, root, position, currentState, callbackHandler);
    }

    void cleanupFragment(Object fragment, Integer position) {
        fragmentsVisible.remove(fragment);
    }

    // Views under the event's view may have come or gone: collect them again.
    void handleViewEvent(Object view, int eventCode, ViewExperimentBinder binder) {
        // Prefers the state tracked for the view itself and falls back to the binder's root
        // experiment, so an untracked view refreshes the whole binder.
        ExperimentState viewState = callbackHandler.findState(view);
        (viewState != null ? viewState : binder.experiment).refresh();
    }

    // The styles of a newer version replace the current ones.
    void applyStyles(Integer version, List<?> styles) {
        // The list is parsed before the lock is taken, so parsing does not hold it; a list then
        // found to be stale is simply dropped.
        List<ViewChange> changes = new ArrayList<ViewChange>();
        for (Object style : styles) {
            changes.add(ViewChange.fromJson((JSONObject) style));
        }
        synchronized (this) {
            // For example, with version 3 held, 3 or 2 is ignored and 4 replaces it. A null
            // version on either side always replaces and stores null, so the next versioned list
            // is accepted.
            if (styleVersion != null && version != null && version <= styleVersion) {
                return;
            }
            styleVersion = version;
            styleChanges = changes;
        }
        executor.submit(new ConfigRefreshTask(this, true));
    }

    private void setEditorChanges(List<ViewChange> changes) {
        synchronized (this) {
            editorChanges = changes;
        }
        executor.submit(new ConfigRefreshTask(this, true));
    }

    // The tests' images must be loaded before their changes apply; starts loading them if not.
    private boolean imagesReady(List<ActiveTest> tests) {
        // A fast path without the lock: loaded images need no load and leave the flag untouched.
        if (imageCache.isLoaded(tests)) {
            return true;
        }
        // Checks and sets the flag under the lock, so only one load starts at a time; later calls
        // return false while the flag stays set.
        synchronized (this) {
            if (reloading) {
                return false;
            }
            reloading = true;
        }
        // When the load completes, the reload callback runs first, then a refresh runs inline on
        // that thread rather than being submitted.
        imageCache.load(tests, new Task() {
            @Override
            public void run() {
                new ReloadCallback(ClientCore.this).invoke();
                new ConfigRefreshTask(ClientCore.this, true).run();
            }
        });
        return false;
    }

    // The state the binders apply: the tests' changes, then the styles, then the editor's.
    private void buildState(List<ActiveTest> tests) {
        // The styles and editor lists are read together under one lock, so both come from the same
        // moment; the test changes are wrapped outside the lock.
        List<ViewChange> changes = new ArrayList<ViewChange>(ActiveTest.wrap(tests));
        synchronized (this) {
            changes.addAll(styleChanges);
            changes.addAll(editorChanges);
        }
        currentState = new RuleMatcher(changes);
    }

    @Override
    public void onShown(ViewHost host, View root) {
        // Binding a popup is deferred to the UI dispatcher, while a dismissal unbinds at once on
        // the calling thread.
        uiDispatcher.dispatch(new PopupActivityCallback(this, host, root));
    }

    @Override
    public void onDismissed(ViewHost host, View root) {
        applyState(null, root);
    }

    // Runs tasks on the UI thread: with the current activity, or simply posted.
    final class Dispatcher {
        void dispatch(final Task task) {
            uiDispatcher.dispatch(new ActivityAction() {
                @Override
                public void run(Activity activity) {
                    task.run();
                }
            });
        }

        void post(Runnable runnable) {
            mainHandler.post(runnable);
        }
    }

    // Runs tasks in the background, at once or one after another.
    final class Worker {
        void submit(Task task) {
            styleExecutor.submit(task);
        }

        void enqueue(Task task) {
            uiDispatcher.enqueue(task);
        }
    }

    // The dashboard editor's changes.
    final class EditorState {
        void update(JSONObject editorState) {
            // Replaces all the editor changes with the list read from the message, unlike
            // handleMessage, which appends a single change.
            setEditorChanges(ViewChange.listFromJson(editorState.getJSONArray("")));
        }

        // The screen changed under the editor: report it again.
        void invalidate() {
            updater.scheduleUpdate();
        }

        void reset() {
            // Clears the editor's changes and schedules a refresh, so only the tests and styles
            // remain.
            setEditorChanges(Collections.<ViewChange>emptyList());
        }
    }

    // Coalesces refresh requests into one refresh on the UI thread.
    final class Updater {
        private RefreshTask pending;

        /**
         * Removing the pending task before posting a new one means a burst of requests ends in a
         * single refresh by the newest task. For example, three calls before the looper runs give
         * one RefreshTask run.
         */
        synchronized void scheduleUpdate() {
            if (pending != null) {
                mainHandler.removeCallbacks(pending);
            }
            pending = new RefreshTask(ClientCore.this);
            mainHandler.post(pending);
        }
    }

    // The binder of each bound root view.
    static final class BinderMap {
        /**
         * The weak keys let a root view that is gone drop out, together with its binder, without
         * an explicit remove.
         */
        private final Map<View, ViewExperimentBinder> byRoot = new WeakHashMap<View, ViewExperimentBinder>();

        synchronized ViewExperimentBinder get(View root) {
            return byRoot.get(root);
        }

        // The binder of the view or of its nearest bound ancestor.
        synchronized ViewExperimentBinder find(Object view) {
            // Walks up through getParent while the current object is a View, stopping at the first
            // parent that is not one, such as the window's view root, and returns null if no
            // ancestor is bound.
            Object current = view;
            while (current instanceof View) {
                ViewExperimentBinder binder = byRoot.get(current);
                if (binder != null) {
                    return binder;
                }
                current = ((View) current).getParent();
            }
            return null;
        }

        synchronized ViewExperimentBinder put(View root, ViewExperimentBinder binder) {
            return byRoot.put(root, binder);
        }

        synchronized ViewExperimentBinder remove(View root) {
            return byRoot.remove(root);
        }

        synchronized List<ViewExperimentBinder> all() {
            return new ArrayList<ViewExperimentBinder>(byRoot.values());
        }
    }
}
