/*
 * Robolectric tests of the client that applies view changes, reached through a started SDK's
 * update handler, whose delegate holds the ClientCore. A resumed activity makes the client keep a
 * ViewExperimentBinder for its root view, and one view's ViewTracker is given a test-defined alpha
 * property. Assigning ClientCore.currentState a RuleMatcher and calling refresh applies or reverts
 * those changes on the main looper. Further tests cover editor commands, the hierarchy dump and
 * screenshot, the image cache, method hooks, built-in bindings and value converters. Each test
 * gets its own StubServer, opened in setUp and closed in tearDown.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apptimize.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewClientTest {
    private StubServer server;

    // a property of the test's own over View's alpha, since the built-in ones cannot be read
    private static ViewProperty<Float, Float, View> alpha() {
        // The binder reads and writes View alpha directly and reports setAlpha(float) as its
        // method, so the property needs no built-in binding.
        return ViewProperty.create("alpha", PersistenceType.TEXT, IdentityConverters.converterFor(Float.class), new ViewBinder<Float, View>() {
            public Class<View> getValueType() {
                return View.class;
            }

            public Float getValue(View v) {
                return v.getAlpha();
            }

            public void setValue(View v, Float alpha) {
                v.setAlpha(alpha);
            }

            public Method getMethod() throws NoSuchMethodException {
                return View.class.getMethod("setAlpha", float.class);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private ClientCore startClient() throws Exception {
        // The update handler's delegate must be ClientCallbacks, which owns the ClientCore; the
        // SDK is started fresh for every call.
        return ((ClientCallbacks) TestSdk.start(server, "/m").getUpdateHandler().delegate).clientCore;
    }

    /**
     * The content is set before start and resume so it is in the window when the client binds on
     * resume; the idle then runs the binding work posted to the main looper.
     */
    private static Activity resume(View content) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        controller.get().setContentView(content);
        controller.start().resume().visible();
        TestSdk.idle();
        return controller.get();
    }

    // the tracker of the view in the binder of the activity's window, bound on resume
    private static ViewTracker bind(ClientCore client, Activity activity, View view) {
        // Binders are keyed by the activity's root view; collectInto gathers every Bindable below
        // it, and the tracker is chosen by identity of its referenced view, or null if none refers
        // to this view.
        ViewExperimentBinder binder = client.binders.get(ViewUtils.getRootView(activity));
        assertNotNull(binder);
        Set<Bindable> all = new HashSet<>();
        binder.collectInto(all);
        for (Bindable b : all) {
            if (b instanceof ViewTracker && ((ViewTracker) b).getViewRef().get() == view) {
                return (ViewTracker) b;
            }
        }
        return null;
    }

    private static RuleMatcher change(ViewTracker target, float alpha) {
        // A single PropertySpec on the tracker's attributes, naming the property alpha with the
        // wanted value.
        return new RuleMatcher(Collections.singletonList(new PropertySpec(target.getAttributes(), "alpha", alpha)));
    }

    private static void refresh(ClientCore client, RuleMatcher state) {
        // refresh reads currentState, so it must be assigned first; the idle then runs the
        // main-thread work that applies the change.
        client.currentState = state;
        client.refresh();
        TestSdk.idle();
    }

    @Test
    public void clientCoreBindsResumedActivityThenSetsAndRevertsAViewChange() throws Exception {
        ClientCore client = startClient();
        TextView label = new TextView(TestSdk.app());
        ViewTracker target = bind(client, resume(label), label);
        // The alpha property is registered on the tracker so the spec below can name it.
        target.attrResolver.registerAndBind(alpha());
        refresh(client, change(target, 0.25f));
        assertEquals(0.25f, label.getAlpha(), 0f);
        // An empty matcher reverts the view to its alpha before the change, 1.
        refresh(client, RuleMatcher.empty());
        assertEquals(1f, label.getAlpha(), 0f);
    }

    @Test
    public void changesKeepTheViewsOriginalValueAndOnlyMatchTheirPath() throws Exception {
        ClientCore client = startClient();
        FrameLayout content = new FrameLayout(TestSdk.app());
        TextView label = new TextView(TestSdk.app());
        TextView other = new TextView(TestSdk.app());
        content.addView(label);
        content.addView(other);
        ViewTracker target = bind(client, resume(content), label);
        target.attrResolver.registerAndBind(alpha());
        refresh(client, change(target, 0.25f));
        // Applying 0.5 over 0.25 and then clearing restores 1, not 0.25, so the value kept is the
        // view's original; the sibling other is never touched.
        refresh(client, change(target, 0.5f));
        assertEquals(0.5f, label.getAlpha(), 0f);
        assertEquals(1f, other.getAlpha(), 0f);
        refresh(client, RuleMatcher.empty());
        assertEquals(1f, label.getAlpha(), 0f);
    }

    @Test
    public void clientCoreIsFedByTheEnginesRefreshAndTheDashboardsEditorCommands() throws Exception {
        ApptimizeCore core = TestSdk.start(server, "/m");
        ClientCallbacks link = (ClientCallbacks) core.getUpdateHandler().delegate;
        ClientCore client = link.clientCore;
        // The wait compares by identity: it ends when refresh replaces the shared empty matcher,
        // even with one that is itself empty, as the next line checks.
        core.getDataStore().scheduleRefresh();
        TestSdk.await("engine config", 5000, () -> client.currentState != RuleMatcher.empty());
        assertTrue(client.currentState.isEmpty());
        // An editor command adds one change; onSettingsChanged then clears it, so the state
        // becomes empty again.
        link.applyChange(new JSONObject("{\"\":[{\"\":[]}]}"));
        TestSdk.await("editor change", 5000, () -> client.currentState.getChanges().size() == 1);
        // hidden keys: the change's path, value and kind share one key, so it is always a binding
        assertTrue(client.currentState.getChanges().iterator().next() instanceof BindingEntry);
        link.onSettingsChanged();
        TestSdk.await("editor reset", 5000, () -> client.currentState.isEmpty());
    }

    @Test
    public void resumedActivityHierarchyIsDumpedAndSentWithItsScreenshot() throws Exception {
        final ClientCore client = startClient();
        final Set<Thread> drawnOn = Collections.synchronizedSet(new HashSet<Thread>());
        Activity activity = resume(new FrameLayout(TestSdk.app()) {
            protected void dispatchDraw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
                super.dispatchDraw(canvas);
            }
        });
        final View root = ViewUtils.getRootView(activity);
        // hierarchyIndex counts hierarchies sent, and viewRoot keeps the root of the last one.
        final ImageListener listener = (ImageListener) client.stateListener;
        // a capture before the first layout has no screenshot and is retried 200 ms later
        TestSdk.await("hierarchy sent", 5000, () -> {
            // Each poll moves the looper clock on by 200 ms so the delayed retry comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return listener.hierarchyIndex >= 1;
        });
        assertSame(root, listener.viewRoot);
        // The content view was drawn only on the main thread, so the screenshot is taken there.
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), drawnOn);
        final JSONObject[] dump = new JSONObject[1];
        // The dump is made through the client's dispatcher; the idle that follows runs it, so
        // dump[0] is set before it is read.
        client.dispatcher.dispatch(new Task() {
            public void run() {
                dump[0] = client.binders.get(root).toJson();
            }
        });
        TestSdk.idle();
        // hidden keys: every field of a view's description lands on one key, the property states last
        assertEquals("{\"\":[]}", dump[0].toString());
    }

    private static ImageCache imageCache() {
        // Every call builds a new cache with empty memory, so a second instance can only find an
        // image on disk.
        return new ImageCache(TestSdk.app(), new UiTaskDispatcher(), ExecutorHolder.background, () -> false,
                new HostContext(TestSdk.app()));
    }

    @Test
    public void imageIsDownloadedCachedOnDiskThenServedFromTheCache() throws Exception {
        // A 3 by 2 PNG is written to a temporary file and served as /img.png.
        File png = File.createTempFile("img", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.serveFile("/img.png", png.toPath());
        URI uri = URI.create(server.url("/img.png"));
        File dir = ImageLoader.getCacheDir(TestSdk.app());
        ImageCache cache = imageCache();
        // The cache directory appears asynchronously, so the load starts only once it exists.
        TestSdk.await("cache dir", 5000, dir::isDirectory);
        cache.imageLoader.load(uri, 0);
        TestSdk.await("download", 5000, () -> {
            // Reads of drawables synchronise on the cache, so the poll sees the download's write.
            synchronized (cache) {
                return cache.drawables.containsKey(uri);
            }
        });
        // The file named by fileNameFor holds the image, a fresh cache reads it back 3 pixels
        // wide, and the server saw one request, so the disk read downloaded nothing.
        assertTrue(new File(dir, cache.imageLoader.fileNameFor(uri)).isFile());
        Bitmap cached = imageCache().imageLoader.readFromDisk(uri);
        assertEquals(3, cached.getWidth());
        assertEquals(1, server.requests().size());
    }

    @Test
    public void methodHooksReportHookingUnavailableAndRegistrationsAreNoOps() throws Exception {
        TestSdk.start(server, "/m");
        // startHooks returns false and hooking stays off; each registration below returns without
        // effect, while tryRegisterArgumentHook still returns true.
        assertFalse(MethodHooks.startHooks(TestSdk.app(), new HostContext(TestSdk.app()), false, null, null));
        assertFalse(MethodHooks.hooksEnabled());
        assertFalse(MethodHooks.isRunning());
        Method setAlpha = View.class.getMethod("setAlpha", float.class);
        HookCallback hook = new HookCallback() {
            void onInvoke(Method method, Object target, Object[] args, Object result) {
            }
        };
        MethodHooks.registerHookIfEnabled(setAlpha, hook);
        MethodHooks.registerHookOnce(setAlpha, hook);
        MethodHooks.registerArgumentHook(setAlpha, hook);
        MethodHooks.registerArgumentHookOnce(setAlpha, hook);
        assertTrue(MethodHooks.tryRegisterArgumentHook(hook, View.class, "setAlpha", float.class));
        MethodHooks.registerHookByName(TextView.class, "setText", hook);
        MethodHooks.unregisterHookIfEnabled(setAlpha, hook);
        assertFalse(MethodHooks.hooksEnabled());
    }

    @Test
    public void builtInBindingsCollapseUnderTheHiddenNameAndCannotBeRead() throws Exception {
        ClientCore client = startClient();
        AutoCompleteTextView edit = new AutoCompleteTextView(TestSdk.app());
        ViewTracker target = bind(client, resume(edit), edit);
        PropertyRegistry registry = target.attrResolver;
        // The lookup follows the class hierarchy downward: the property found for
        // AutoCompleteTextView is the same instance for its subclass MultiAutoCompleteTextView, a
        // plain TextView has none, and ProgressBar's converts to Boolean.
        ViewProperty<?, ?, ?> property = registry.findProperty(edit, "");
        assertTrue(property.getConverter() instanceof IntConverter);
        assertSame(property, registry.findProperty(new MultiAutoCompleteTextView(TestSdk.app()), ""));
        assertNull(registry.findProperty(new TextView(TestSdk.app()), ""));
        assertTrue(registry.findProperty(new ProgressBar(TestSdk.app()), "").getConverter().getTargetType() == Boolean.class);
        // No property value can be collected from the view, and readValue throws
        // UnsupportedException.
        assertEquals(0, registry.collectPropertyValues(edit).length());
        try {
            property.readValue(edit);
            fail();
        } catch (UnsupportedException expected) {
        }
        // a change of the binding is matched but not applied: the read fails and is logged
        refresh(client, new RuleMatcher(Collections.singletonList(new PropertySpec(target.getAttributes(), "", 5))));
        // The tracker holds the matched variant, yet no value was applied.
        assertFalse(target.getVariant().isEmpty());
        assertTrue(target.values.isEmpty());
    }

    @Test
    public void convertersMapWireValuesToViewValuesAndBack() throws Exception {
        IntConverter ints = new IntConverter();
        // IntConverter truncates rather than rounds, 2.9 to 2, and passes null through.
        assertEquals(Integer.valueOf(2), ints.convert(2.9));
        assertNull(ints.convert(null));
        assertEquals("ab", new ToStringOp().reverse(new StringBuilder("ab")));
        // The outer converter is given first: 4.6 goes through ints to 4 and is then wrapped in a
        // Model, and reverse unwraps Model(null, 9) back to 9.
        ComposedConverter<Number, Integer, Model> composed = ComposedConverter.of(new IntegerKeyConverter(), ints);
        assertEquals(Integer.valueOf(4), composed.convert(4.6).getValue());
        assertEquals(9, composed.reverse(new Model(null, 9)));
        assertEquals(Number.class, composed.getSourceType());
        assertEquals(Model.class, composed.getTargetType());

        // hidden keys: the four colour components share one key, alpha written last
        IntColorConverter colors = new IntColorConverter();
        // Components are fractions of 255: the alpha 51 comes back as 51 / 255 = 0.2, and 1 /
        // 255.0 converts to the channel value 1.
        assertEquals(0.2, colors.reverse(Color.argb(51, 255, 0, 102)).getDouble(""), 1e-9);
        assertEquals(Integer.valueOf(Color.rgb(1, 1, 1)), colors.convert(new JSONObject().put("", 1 / 255.0)));

        // The image converter adds each URI it converts to the queue; converting the same image
        // twice leaves a single entry.
        RequestQueue queue = new RequestQueue(null, null);
        Converter<JSONObject, URI> images = ConverterFactory.create(queue);
        JSONObject image = new JSONObject().put("", "http://h/a.png");
        assertEquals(URI.create("http://h/a.png"), images.convert(image));
        images.convert(image);
        assertEquals(Collections.singletonList(URI.create("http://h/a.png")), queue.getResults());
        // reverse writes JSON equal to the input, and text that is not a valid URI, such as "a b",
        // throws PropertyException.
        assertEquals(image.toString(), images.reverse(URI.create("http://h/a.png")).toString());
        try {
            images.convert(new JSONObject().put("", "a b"));
            fail();
        } catch (PropertyException expected) {
        }

        ColorDrawable plain = new ColorDrawable(Color.RED);
        // Empty insets return the drawable unchanged; non-empty ones wrap it, unwrap gives back
        // the original, and fromDrawable writes the same JSON that built them.
        assertSame(plain, Insets.fromJson(new JSONObject()).applyTo(plain));
        Drawable inset = Insets.fromJson(new JSONObject("{\"\":{\"\":4}}")).applyTo(plain);
        assertSame(plain, Insets.unwrap(inset));
        JSONObject written = new JSONObject();
        Insets.fromDrawable(inset).writeTo(written);
        assertEquals("{\"\":{\"\":4}}", written.toString());
    }
}
