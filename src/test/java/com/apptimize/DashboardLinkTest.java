/*
 * Exercises the live-update connection from three sides. A recording double, Rec, stands in for
 * the socket transport and for every listener, so each callback the connection, session handler or
 * client receives becomes one string in its log. The tests drive Rec.wire by hand to walk
 * ApptimizeConnection through its states and to check how ServerCommandHandler dispatches text and
 * gzipped frames. Other tests count logged send errors to see when sends happen, and round-trip
 * frames through FrameCodec. Teardown clears the static debug flag and closes the stub server, so
 * each test starts from the same global state.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.apptimize.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DashboardLinkTest {
    private StubServer server;

    @Before
    public void open() throws Exception {
        // Every test gets a fresh stub server, which gives TestSdk.start and handler() an address
        // whose requests can be counted.
        server = new StubServer();
    }

    @After
    public void close() throws Exception {
        // DebugConfig.debugMode is static and keysEventsAndBatchesStopAtGzipWhenConnected turns it
        // on, so it is reset here or it would carry into later tests in the same process.
        DebugConfig.debugMode = false;
        server.close();
    }

    /** Records what the link's parts are told; also stands in for the socket transport. */
    static final class Rec implements ConnectionListener, SessionListener, ClientListener, Transport, ConnectionFactory {
        /**
         * Callbacks can arrive from connection threads while the test thread reads the log, so the
         * list is synchronized.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The listener the connection passed to create(), kept so a test can play the socket and
         * call onConnected, onTextMessage and the rest itself.
         */
        ConnectionListener wire;

        int count(String what) {
            // The list is copied first: the ArrayList constructor takes the list's synchronized
            // toArray, while Collections.frequency would iterate it without the lock.
            return Collections.frequency(new ArrayList<>(log), what);
        }

        public Transport create(URI uri, ConnectionListener listener, List<Pair<String, String>> headers) {
            // Returning this makes Rec the transport as well, so connect, disconnect and send made
            // through the returned object land in the same log as the listener callbacks.
            wire = listener;
            return this;
        }

        public ConnectionListener getCallback() { return wire; }
        public void connect() { log.add("connect"); }
        public void disconnect() { log.add("disconnect"); }
        public void send(byte[] data) { log.add("send"); }
        public void enqueueWrite(byte[] data) { log.add("write"); }
        public void onConnected() { log.add("connected"); }
        public void onDisconnected() { log.add("disconnected"); }
        public void onTextMessage(String payload) { log.add("text:" + payload); }
        /**
         * ISO-8859-1 maps each byte to exactly one char, so a payload of 300 'p' bytes logs as
         * "binary:" followed by 300 'p' characters, which the frame test compares against.
         */
        public void onBinaryMessage(byte[] payload) { log.add("binary:" + new String(payload, StandardCharsets.ISO_8859_1)); }
        public void onError(Exception error) { log.add("error:" + error.getClass().getSimpleName()); }
        public void onMessage(JSONObject message) { log.add("message:" + message); }
        public void onConnectionLost() { log.add("lost"); }
        public void onSettingsChanged() { log.add("settings"); }
        public void applyChange(JSONObject change) { log.add("apply"); }
        public void revertChange(JSONObject change) { log.add("revert"); }
        public void updateChange(JSONObject change) { log.add("update"); }
        public void removeChange(JSONObject change) { log.add("remove"); }
        public void addChange(JSONObject change) { log.add("add"); }
        public void clearChange(JSONObject change) { log.add("clear"); }
    }

    // A handler made as the start makes it, over a recording transport in place of the socket.
    private ServerCommandHandler handler(ApptimizeCore core, Rec rec) {
        // Rec is passed as the connection factory, so the handler's transport reports to Rec.wire
        // instead of opening a socket. Nothing connects until the handler is un-suspended.
        ServerCommandHandler h = new ServerCommandHandler("k", "s", "d", server.url("/m"), rec, core.getDataStore(),
                ConfigManager.getInstance(), core.getUpdateHandler().callback, false);
        // With the delegate set, the settings and change callbacks (settings, apply, revert, etc.)
        // also go to Rec's log.
        h.setDelegate(rec);
        return h;
    }

    private static int sendFailures() {
        int n = 0;
        // A send that fails logs an ERROR under the connection's tag, carrying an
        // UnsupportedEncodingException. The number of such entries therefore counts send attempts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ApptimizeConnection.TAG)) {
            n += item.type == Log.ERROR && item.throwable instanceof UnsupportedEncodingException ? 1 : 0;
        }
        return n;
    }

    /**
     * Follows the connection through the app's foreground and background states. It is STOPPED
     * until an activity resumes. After that it tries to connect, and a failed handshake leaves it
     * RECONNECT_PENDING with a timer set. Backgrounding stops it, and resuming moves it out of
     * STOPPED again. The final pause/stop puts the app back in the background before teardown.
     */
    @Test
    public void startJoinsHandlerThatConnectsInForegroundAndStopsInBackground() throws Exception {
        ApptimizeCore core = TestSdk.start(server, "/m");
        final ApptimizeConnection conn = core.getUpdateHandler().transport;
        assertEquals(server.url("/m"), conn.getUrl());
        assertEquals(ConnectionState.STOPPED, conn.state);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestSdk.await("failed handshake, reconnect pending", 5000,
                () -> conn.state == ConnectionState.RECONNECT_PENDING && conn.reconnectTimer != null);
        activity.pause().stop();
        TestSdk.await("stop", 5000, () -> conn.state == ConnectionState.STOPPED);
        activity.start().resume();
        TestSdk.await("connect again", 5000, () -> conn.state != ConnectionState.STOPPED);
        activity.pause().stop();
    }

    @Test
    public void handshakeStopsAtHiddenSchemeBeforeTheSocketOpens() {
        // DebugConfig.defaultValue is set before readServer is called, and readServer then yields
        // the address used for the first case.
        DebugConfig.defaultValue = server.url("/m");
        for (String url : new String[]{ConfigManager.readServer(new Properties()), ""}) {
            Rec rec = new Rec();
            // Each address is run straight through HandshakeTask on the test thread. The address
            // from readServer ends in URISyntaxException, and the empty address ends in
            // NullPointerException. Either way the listener hears the error and then one
            // disconnected, and the stub server receives no request.
            Transport t = new ConnectionFactoryImpl(null).create(URI.create(url), rec, Collections.emptyList());
            new HandshakeTask((WebSocketTransport) t).run();
            String error = url.isEmpty() ? "error:NullPointerException" : "error:URISyntaxException";
            assertEquals(Arrays.asList(error, "disconnected"), rec.log);
        }
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void commandOnTheMessagePathIsDispatchedByHandleCommand() throws Exception {
        ApptimizeCore core = TestSdk.start(server, "/m");
        final Rec rec = new Rec();
        ServerCommandHandler h = handler(core, rec);
        h.setSuspended(false);
        rec.wire.onConnected();
        assertEquals(ConnectionState.CONNECTED, h.transport.state);
        assertFalse(rec.log.contains("send"));
        rec.log.clear();
        rec.wire.onTextMessage("{}");
        assertTrue(rec.log.contains("settings"));
        TestSdk.await("refresh", 5000, () -> rec.count("settings") >= 2);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("{\"\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        }
        rec.wire.onBinaryMessage(gz.toByteArray());
        assertEquals(ConnectionState.CONNECTED, h.transport.state);
        rec.wire.onTextMessage("{\"\":\"x\"}");
        assertEquals(ConnectionState.DISCONNECTING, h.transport.state);
        assertTrue(rec.log.contains("disconnect"));
        for (String change : new String[]{"apply", "revert", "update", "remove", "add", "clear"}) {
            assertFalse(change, rec.log.contains(change));
        }
    }

    @Test
    public void keysEventsAndBatchesStopAtGzipWhenConnected() throws Exception {
        // Debug mode is on for this test only, and close() turns it off again.
        DebugConfig.debugMode = true;
        ApptimizeCore core = TestSdk.start(server, "/m");
        ServerCommandHandler h = core.getUpdateHandler();
        core.setScopedValue(ValueKey.CUSTOM_ATTRIBUTES, "a", 1);
        // While the transport is not CONNECTED, an attribute change produces no send, so the count
        // stays 0.
        assertEquals(0, sendFailures());
        // The state is forced to CONNECTED without any socket. From here each attribute change,
        // recorded value and batch makes one send attempt, giving 3.
        h.transport.state = ConnectionState.CONNECTED;
        core.setScopedValue(ValueKey.CUSTOM_ATTRIBUTES, "a", 2);
        core.recordValue("v", 2.0);
        List<MetricEvent> batch = EventBatch.fromJson(new JSONObject("{\"\":[{\"\":7}]}"), null).getEvents();
        h.sendBatch(batch, core.getDataStore().buildContext());
        assertEquals(3, sendFailures());
        // An elapsed tick makes no send on its own. Only after setFlushing(h, true) does the next
        // tick send, which raises the count from 3 to 4.
        h.onElapsed(5);
        assertEquals(3, sendFailures());
        ServerCommandHandler.setFlushing(h, true);
        h.onElapsed(6);
        assertEquals(4, sendFailures());
        // The state is put back to STOPPED before teardown.
        h.transport.state = ConnectionState.STOPPED;
    }

    @Test
    public void connectionStateMachine() throws Exception {
        Rec rec = new Rec();
        final ApptimizeConnection conn = new ApptimizeConnection("ws://h/", rec, rec, new HostContext(TestSdk.app()));
        // The second connect while CONNECTING is ignored, which is why the expected log holds a
        // single "connect".
        conn.connect();
        conn.connect();
        assertEquals(ConnectionState.CONNECTING, conn.state);
        rec.wire.onConnected();
        assertEquals(ConnectionState.CONNECTED, conn.state);
        rec.wire.onTextMessage("{}");
        // After disconnect, the late onConnected and text message are ignored, so neither reaches
        // the log. The state stays DISCONNECTING until onDisconnected, which reports "lost" and
        // arms the reconnect timer.
        conn.disconnect();
        rec.wire.onConnected();
        rec.wire.onTextMessage("{}");
        assertEquals(ConnectionState.DISCONNECTING, conn.state);
        rec.wire.onDisconnected();
        assertEquals(ConnectionState.RECONNECT_PENDING, conn.state);
        assertNotNull(conn.reconnectTimer);
        assertEquals(Arrays.asList("connect", "connected", "message:{}", "disconnect", "lost"), rec.log);
        long start = System.currentTimeMillis();
        // The reconnect must come more than 2.5 s later and within the 6 s budget. When it does,
        // the timer is cleared and the state is CONNECTING again.
        TestSdk.await("reconnect", 6000, () -> conn.state == ConnectionState.CONNECTING);
        assertTrue(System.currentTimeMillis() - start > 2500);
        assertNull(conn.reconnectTimer);
        // A disconnect issued while CONNECTING goes straight back to RECONNECT_PENDING.
        conn.disconnect();
        assertEquals(ConnectionState.RECONNECT_PENDING, conn.state);
        rec.log.clear();
        // Once shut down, the late onConnected is not logged. onDisconnected still reports "lost",
        // but the state is STOPPED and no timer is armed. The log after the clear holds two
        // disconnects and one lost.
        conn.shutdown();
        rec.wire.onConnected();
        rec.wire.onDisconnected();
        assertEquals(ConnectionState.STOPPED, conn.state);
        assertNull(conn.reconnectTimer);
        assertEquals(Arrays.asList("disconnect", "disconnect", "lost"), rec.log);
    }

    @Test
    public void handlerConnectsOnlyWhenNotSuspendedDisabledOrStopped() throws Exception {
        Rec rec = new Rec();
        ServerCommandHandler h = handler(TestSdk.start(server, "/m"), rec);
        h.connectIfReady();
        h.setDisabled(true);
        h.setSuspended(false);
        assertEquals(0, rec.count("connect"));
        h.setDisabled(false);
        assertEquals(1, rec.count("connect"));
        h.stop();
        assertEquals(ConnectionState.STOPPED, h.transport.state);
        h.connectIfReady();
        h.setDisabled(true);
        h.setDisabled(false);
        assertEquals(1, rec.count("connect"));
    }

    @Test
    public void framesAreMaskedWithTheirLengthClassAndDecodeBack() throws Exception {
        Rec rec = new Rec();
        FrameCodec codec = new FrameCodec(new WebSocketTransport(URI.create("ws://h/"), rec, null));
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        List<String> expected = new ArrayList<>();
        // Each case is {payload length, length field in the second byte, header bytes}. Up to 125
        // bytes the length is stored inline. 126 means a 2-byte extended length follows, and 127
        // means an 8-byte one. For example, 300 bytes gives 4 header + 4 mask key + 300 = 308
        // bytes.
        for (int[] c : new int[][]{{5, 5, 2}, {300, 126, 4}, {70000, 127, 10}}) {
            byte[] payload = new byte[c[0]];
            Arrays.fill(payload, (byte) 'p');
            byte[] frame = codec.encode(payload);
            // 0x82 marks a final binary frame, and the 0x80 bit of the second byte marks the
            // payload as masked.
            assertEquals(0x82, frame[0] & 0xFF);
            assertEquals(0x80 | c[1], frame[1] & 0xFF);
            assertEquals(c[2] + 4 + c[0], frame.length);
            in.write(frame);
            expected.add("binary:" + "p".repeat(c[0]));
        }
        // These frames, as the WebSocket framing plainly reads them, are a final text "hi", a
        // non-final binary 'a', an empty ping and a final continuation 'b'. The fragments join
        // into one binary message "ab", and the ping adds nothing to the log. The end of the
        // stream then reports disconnected.
        in.write(new byte[]{(byte) 0x81, 2, 'h', 'i', 0x02, 1, 'a', (byte) 0x89, 0, (byte) 0x80, 1, 'b'});
        codec.onHandshake(new BufferedLineInput(new ByteArrayInputStream(in.toByteArray())));
        expected.addAll(Arrays.asList("text:hi", "binary:ab", "disconnected"));
        assertEquals(expected, rec.log);
        rec.log.clear();
        // A close frame (0x88) ends reading, so the text frame after it is never delivered and
        // only "disconnected" is logged.
        codec.onHandshake(new BufferedLineInput(new ByteArrayInputStream(new byte[]{(byte) 0x88, 0, (byte) 0x81, 0})));
        assertEquals(Collections.singletonList("disconnected"), rec.log);
        try {
            // A continuation frame with no message before it is rejected with ProtocolException.
            codec.onHandshake(new BufferedLineInput(new ByteArrayInputStream(new byte[]{(byte) 0x80, 0})));
            fail();
        } catch (ProtocolException e) {
        }
    }
}
