/*
 * Stand-in for the SDK's HTTP server (metadata documents and event uploads), which tests and the
 * example cannot reach. It binds to 127.0.0.1 on a free port; the SDK is pointed at it through
 * DebugConfig.defaultValue (e.g. DebugConfig.defaultValue = server.url("/metadata")).
 *
 * It answers from what it is given only: the documents registered for a path (a string, or a file
 * read at each request), the error status it is told to answer, and, if a digest header name is
 * set, a digest of the document it serves (SHA-256, hex) sent under that name, with 304 for a
 * request that carries the same digest under it. Paths without a document get 404. It records
 * every request (method, path, headers in order, body). Java 17 JDK only; raw sockets, so that
 * header lines the JDK's own server would refuse (an empty name) are still received and recorded.
 *
 * Standalone: java StubServer.java /path=file ...   (prints the base URL, serves until killed)
 */
package com.apptimize.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Each accepted connection gets its own daemon thread, which reads one request, records it before
 * answering, writes one response and closes the socket. Unlike an HTTP/1.1 server, it never keeps
 * a connection open for further requests. It never looks at the method, so GET, POST or any other
 * method on the same path gets the same answer.
 */
public final class StubServer implements Closeable {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Header lines in arrival order, each {name, value}; the name may be empty. */
        public final List<String[]> headers;
        public final byte[] body;

        Request(String method, String path, List<String[]> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = Collections.unmodifiableList(headers);
            this.body = body;
        }

        /** First value of the named header (case-insensitive), or null. */
        public String header(String name) {
            for (String[] header : headers) {
                if (header[0].equalsIgnoreCase(name)) {
                    return header[1];
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(method).append(' ').append(path);
            for (String[] header : headers) {
                text.append("\n  ").append(header[0]).append(": ").append(header[1]);
            }
            return text.append("\n  body: ").append(bodyText()).toString();
        }
    }

    private final ServerSocket socket;
    private final Map<String, Supplier<byte[]>> documents = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile int errorStatus;
    private volatile String digestHeader;

    public StubServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "StubServer-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Absolute URL of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Serves body at path (GET or POST). */
    public void serve(String path, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        documents.put(path, () -> bytes);
    }

    /** Serves the file's current contents at path; a missing file answers 404. */
    public void serveFile(String path, Path file) {
        documents.put(path, () -> {
            try {
                return Files.readAllBytes(file);
            } catch (IOException e) {
                return null;
            }
        });
    }

    public void remove(String path) {
        documents.remove(path);
    }

    /** Answers every request with this status and no body; 0 answers normally again. */
    public void failWith(int status) {
        errorStatus = status;
    }

    /** Header name for the document digest (see the top of the file); null turns digests off. */
    public void setDigestHeader(String name) {
        digestHeader = name;
    }

    /** Digest of a document as this server computes it. */
    public static String digest(byte[] document) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(document)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Waits until at least count requests have come in; returns them (fewer on timeout). */
    public List<Request> awaitRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end) {
                requests.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return requests();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> handle(client), "StubServer-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void handle(Socket client) {
        try (Socket connection = client) {
            InputStream in = connection.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] parts = requestLine.split(" ");
            List<String[]> headers = new ArrayList<>();
            int length = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                String name = colon < 0 ? line : line.substring(0, colon).trim();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                headers.add(new String[] {name, value});
                if (name.equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(value);
                }
            }
            // The body length comes only from Content-Length. An HTTP/1.1 server is expected to
            // decode a chunked request body, but this one does not: such a request is recorded
            // with an empty body, and its bytes are left unread on the socket.
            byte[] body = in.readNBytes(length);
            Request request = new Request(parts[0], parts.length > 1 ? parts[1] : "", headers, body);
            requests.add(request);
            synchronized (requests) {
                requests.notifyAll();
            }
            respond(connection.getOutputStream(), request);
        } catch (IOException e) {
            // the client went away
        }
    }

    private void respond(OutputStream out, Request request) throws IOException {
        int failure = errorStatus;
        if (failure != 0) {
            write(out, failure, null, null);
            return;
        }
        String path = request.path;
        int query = path.indexOf('?');
        Supplier<byte[]> source = documents.get(query < 0 ? path : path.substring(0, query));
        byte[] document = source == null ? null : source.get();
        if (document == null) {
            write(out, 404, null, null);
            return;
        }
        String name = digestHeader;
        if (name == null) {
            write(out, 200, null, document);
            return;
        }
        String digest = digest(document);
        boolean current = false;
        for (String[] header : request.headers) {
            current |= header[0].equalsIgnoreCase(name) && header[1].equals(digest);
        }
        write(out, current ? 304 : 200, new String[] {name, digest}, current ? null : document);
    }

    private static void write(OutputStream out, int status, String[] header, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        if (header != null) {
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        if (status != 304) {
            head.append("Content-Type: application/json\r\n");
            head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 304: return "Not Modified";
            case 404: return "Not Found";
            // Any status other than 200, 304 and 404 is sent with the reason phrase "Status"
            // instead of its standard phrase, so failWith(500) answers with "HTTP/1.1 500 Status".
            default: return "Status";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer server = new StubServer();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            server.serveFile(arg.substring(0, eq), Paths.get(arg.substring(eq + 1)));
        }
        System.out.println(server.url(""));
        Thread.currentThread().join();
    }
}
