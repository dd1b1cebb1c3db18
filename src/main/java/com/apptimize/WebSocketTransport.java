/*
 * Opens a WebSocket client connection. connect submits a HandshakeTask to a shared executor.
 * doHandshake opens a plain or TLS socket, writes the HTTP upgrade request, requires status 101,
 * then hands the buffered input to FrameCodec. Outgoing data is framed by FrameCodec and posted as
 * WriteTask objects to a dedicated HandlerThread. Writes and closing therefore run one at a time
 * in posting order, off the caller's thread. The socket field is written by the handshake thread
 * and used by tasks on the handler thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class WebSocketTransport implements Transport {
    private static final String[] strings;
    /**
     * Passed to SSLContext.init, where null means the JSSE default trust managers.
     */
    private static TrustManager[] trustManagers;
    static final String TAG;
    public static boolean debugFlag;
    /**
     * Holds the current handshake, so connect does not start a second one while the first is still
     * running.
     */
    private Future<?> connectFuture;
    protected ConnectionListener callback;
    private final FrameCodec frameCodec;
    /**
     * Extra header name and value pairs written after the standard upgrade headers. May be null.
     */
    private final List<Pair<String, String>> headers;
    private final Handler handler;
    /**
     * Single background thread whose looper runs writes and closing in order.
     */
    private final HandlerThread handlerThread;
    final Object lock = new Object();
    /**
     * Set by doHandshake and null until then. disconnect uses that null check to do nothing.
     */
    Socket socket;
    private final URI uri;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[23];
        String[] target = table;
        String encoded = "";
        int next = -1;
        int slot = 0;
        decoding:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            char[] buffer = chars;
            int phase;
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            if (length == 0) phase = 1;
            while (true) {
                if (phase == 0) {
                    int size = length;
                    int index = position;
                    char[] source = buffer;
                    while (true) {
                        buffer[index] = (char) (buffer[index] ^ (position % 5 != 0 ? position % 5 != 1 ? position % 5 != 2 ? position % 5 != 3 ? 8 : 31 : 1 : 60 : 107));
                        position++;
                        if (size != 0) {
                            break;
                        }
                        buffer = source;
                        index = size;
                    }
                    phase = 1;
                    length = size;
                }
                if (length <= position) {
                    break;
                }
                phase = 0;
            }
            String value = new String(buffer).intern();
            switch (current) {
                case 0:
                    target[slot] = value;
                    target = table;
                    slot = 2;
                    encoded = "";
                    next = 1;
                    continue;
                case 1:
                    target[slot] = value;
                    target = table;
                    slot = 3;
                    encoded = "";
                    next = 2;
                    continue;
                case 2:
                    target[slot] = value;
                    target = table;
                    slot = 4;
                    encoded = "";
                    next = 3;
                    continue;
                case 3:
                    target[slot] = value;
                    target = table;
                    slot = 5;
                    encoded = "";
                    next = 4;
                    continue;
                case 4:
                    target[slot] = value;
                    target = table;
                    slot = 6;
                    encoded = "";
                    next = 5;
                    continue;
                case 5:
                    target[slot] = value;
                    target = table;
                    slot = 7;
                    encoded = "";
                    next = 6;
                    continue;
                case 6:
                    target[slot] = value;
                    target = table;
                    slot = 8;
                    encoded = "";
                    next = 7;
                    continue;
                case 7:
                    target[slot] = value;
                    target = table;
                    slot = 9;
                    encoded = "";
                    next = 8;
                    continue;
                case 8:
                    target[slot] = value;
                    target = table;
                    slot = 10;
                    encoded = "";
                    next = 9;
                    continue;
                case 9:
                    target[slot] = value;
                    target = table;
                    slot = 11;
                    encoded = "";
                    next = 10;
                    continue;
                case 10:
                    target[slot] = value;
                    target = table;
                    slot = 12;
                    encoded = "";
                    next = 11;
                    continue;
                case 11:
                    target[slot] = value;
                    target = table;
                    slot = 13;
                    encoded = "";
                    next = 12;
                    continue;
                case 12:
                    target[slot] = value;
                    target = table;
                    slot = 14;
                    encoded = "";
                    next = 13;
                    continue;
                case 13:
                    target[slot] = value;
                    target = table;
                    slot = 15;
                    encoded = "";
                    next = 14;
                    continue;
                case 14:
                    target[slot] = value;
                    target = table;
                    slot = 16;
                    encoded = "";
                    next = 15;
                    continue;
                case 15:
                    target[slot] = value;
                    target = table;
                    slot = 17;
                    encoded = "";
                    next = 16;
                    continue;
                case 16:
                    target[slot] = value;
                    target = table;
                    slot = 18;
                    encoded = "";
                    next = 17;
                    continue;
                case 17:
                    target[slot] = value;
                    target = table;
                    slot = 19;
                    encoded = "";
                    next = 18;
                    continue;
                case 18:
                    target[slot] = value;
                    target = table;
                    slot = 20;
                    encoded = "";
                    next = 19;
                    continue;
                case 19:
                    target[slot] = value;
                    target = table;
                    slot = 21;
                    encoded = "";
                    next = 20;
                    continue;
                case 20:
                    target[slot] = value;
                    target = table;
                    slot = 22;
                    encoded = "";
                    next = 21;
                    continue;
                case 21:
                    target[slot] = value;
                    break decoding;
                default:
                    target[slot] = value;
                    target = table;
                    slot = 1;
                    encoded = "";
                    next = 0;
                    continue;
            }
        }
        // The filled entries supply the protocol name, request header text and error messages that
        // doHandshake and createSslSocketFactory use.
        strings = table;
        TAG = WebSocketTransport.class.getSimpleName();
    }

    /**
     * The HandlerThread is started at once so its looper exists when the Handler is built. Each
     * transport owns its own thread.
     */
    public WebSocketTransport(URI uri, ConnectionListener callback, List<Pair<String, String>> headers) {
        boolean flag = debugFlag;
        this.uri = uri;
        this.callback = callback;
        this.headers = headers;
        this.frameCodec = new FrameCodec(this);
        this.handlerThread = new HandlerThread(strings[1]);
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        if (Task.debugFlag) {
            debugFlag = !flag;
        }
    }

    @Override
    public ConnectionListener getCallback() {
        return this.callback;
    }

    /**
     * A previous attempt that finished or failed allows a new submission.
     */
    @Override
    public void connect() {
        if (this.connectFuture == null || this.connectFuture.isDone()) {
            this.connectFuture = ExecutorHolder.executor.submit(new HandshakeTask(this));
        }
    }

    protected void doHandshake() {
        try {
            boolean flag = debugFlag;
            // The connection counts as secure when the scheme equals either of two table entries.
            // When the URI has no port (getPort returns -1), secure connections use 443 and others
            // use 80.
            boolean secure = this.uri.getScheme().equals(strings[11]) || this.uri.getScheme().equals(strings[13]);
            int port = this.uri.getPort() != -1 ? this.uri.getPort() : secure ? 443 : 80;
            String path = TextUtils.isEmpty(this.uri.getPath()) ? "" : this.uri.getPath();
            if (!TextUtils.isEmpty(this.uri.getQuery())) {
                path = path + "" + this.uri.getQuery();
            }
            // Builds a second URI from a scheme chosen by security and a table prefix plus the
            // host. Its string form goes into one request header.
            String scheme = secure ? strings[12] : strings[14];
            String schemeSpecificPart = strings[20] + this.uri.getHost();
            URI uri = new URI(scheme, schemeSpecificPart, null);
            DeviceUtils.tagThreadForTraffic();
            this.socket = (secure ? createSslSocketFactory() : SocketFactory.getDefault()).createSocket(this.uri.getHost(), port);
            // An SSLSocket does not check that the certificate matches the host, so the default
            // HTTPS hostname verifier runs on the session, and getSession completes the TLS
            // handshake first. A mismatch aborts with SSLHandshakeException naming the host and
            // the peer principal.
            if (secure) {
                HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                SSLSession session = ((SSLSocket) this.socket).getSession();
                if (!defaultHostnameVerifier.verify(this.uri.getHost(), session)) {
                    throw new SSLHandshakeException(strings[19] + this.uri.getHost() + strings[21] + session.getPeerPrincipal());
                }
            }
            // PrintWriter buffers the upgrade request, built from table entries, a fresh random
            // key and any caller headers formatted with strings[4]. Nothing reaches the socket
            // until flush.
            PrintWriter printWriter = new PrintWriter(this.socket.getOutputStream());
            printWriter.print(strings[3] + path + strings[9]);
            printWriter.print(strings[10]);
            printWriter.print(strings[16]);
            printWriter.print(strings[22] + this.uri.getHost() + strings[8]);
            printWriter.print(strings[2] + uri.toString() + strings[17]);
            printWriter.print(strings[15] + generateKey() + strings[6]);
            printWriter.print(strings[5]);
            if (this.headers != null) {
                Iterator it = this.headers.iterator();
                while (it.hasNext()) {
                    Pair pair = (Pair) it.next();
                    printWriter.print(String.format(strings[4], new Object[]{pair.first, pair.second}));
                    if (flag) {
                        Task.debugFlag = !Task.debugFlag;
                        break;
                    }
                }
            }
            printWriter.print(strings[7]);
            printWriter.flush();
            BufferedLineInput bufferedLineInput = new BufferedLineInput(this.socket.getInputStream());
            // The status line must parse and carry code 101. A missing line raises IOException
            // with a table message, and any other code raises IOException with the code and
            // reason, for example "404 Not Found".
            StatusLine statusLine = StatusLine.parse(readLine(bufferedLineInput));
            if (statusLine == null) {
                throw new IOException(strings[18]);
            } else if (statusLine.statusCode != 101) {
                throw new IOException(statusLine.statusCode + " " + statusLine.reason);
            } else {
                // Response headers are read and discarded up to the blank line that ends them. A
                // null from readLine at end of stream also ends the loop, because
                // TextUtils.isEmpty treats null as empty.
                String readLine;
                do {
                    readLine = readLine(bufferedLineInput);
                } while (!TextUtils.isEmpty(readLine));
                // onConnected fires before frame reading starts. The same buffered reader is
                // passed on, so bytes already buffered past the headers are not lost.
                this.callback.onConnected();
                this.frameCodec.onHandshake(bufferedLineInput);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Closing is posted behind any writes already queued on the handler thread.
     */
    @Override
    public void disconnect() {
        if (this.socket != null) {
            this.handler.post(new CloseStreamTask(this));
        }
    }

    /**
     * Frames the payload before queueing, so enqueueWrite receives bytes ready to send.
     */
    @Override
    public void send(byte[] data) {
        enqueueWrite(this.frameCodec.encode(data));
    }

    /**
     * Reads bytes up to LF (10), dropping CR (13), and returns the text without the terminator.
     * For example, bytes 'H', 'i', 13, 10 give "Hi". It returns null if the stream ends before an
     * LF, even after partial text. Each byte is cast straight to char.
     */
    private String readLine(BufferedLineInput bufferedLineInput) throws IOException {
        int read = bufferedLineInput.read();
        if (read == -1) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        while (read != 10) {
            if (read != 13) {
                sb.append((char) read);
            }
            read = bufferedLineInput.read();
            if (read == -1) {
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * Sixteen random bytes, Base64-encoded and trimmed, form the key header value. Each double in
     * [0, 256) narrows to int and then to byte, so 200.5 becomes 200 and then -56.
     */
    private String generateKey() {
        boolean flag = debugFlag;
        byte[] bytes = new byte[16];
        int i = 0;
        while (i < bytes.length) {
            bytes[i] = (byte) (Math.random() * 256.0d);
            i++;
            if (flag) {
                break;
            }
        }
        return Base64Codec.encode(bytes).trim();
    }

    /**
     * Handler runs posted tasks in FIFO order, so writes go out in the order they are queued.
     */
    @Override
    public void enqueueWrite(byte[] data) {
        this.handler.post(new WriteTask(this, data));
    }

    /**
     * Creates a new SSLContext for the protocol named by strings[0], with default key managers and
     * randomness and the static trustManagers.
     */
    private SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance(strings[0]);
        sslContext.init(null, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
