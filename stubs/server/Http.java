// Stand-in for the app's server, used by the tests and the start command: the small HTTP/1.1 layer
// under AllSafeServer (one request per connection, answered with "Connection: close").
//
// Why not com.sun.net.httpserver: it normalizes response header names, so it sends "Set-cookie",
// and the app's CookieHelper picks the session out of the reply only under the exact name
// "Set-Cookie". With the JDK server the app would never hold a session.
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Http {
    private static final int MAX_HEADER_BYTES = 64 * 1024;
    private static final int MAX_BODY_BYTES = 20 * 1024 * 1024;

    interface Handler {
        Response handle(Request request);
    }

    /** A multipart/form-data part. */
    record Part(String name, String filename, String contentType, byte[] data) {}

    /** One parsed request: query string, form body and multipart parts are all read. */
    static final class Request {
        final String method, path;
        final Map<String, String> headers = new HashMap<>(); // lower-case names
        final Map<String, String> params = new HashMap<>();   // UTF-8 decoded
        final Map<String, Part> parts = new HashMap<>();
        byte[] body = new byte[0];

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        /** The parameter, trimmed; "" when absent. */
        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        /** The value of the named cookie from the Cookie header(s), or null. */
        String cookie(String name) {
            String header = headers.get("cookie");
            if (header == null) return null;
            for (String c : header.split("[;,]")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) return c.substring(eq + 1).trim();
            }
            return null;
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    private final Handler handler;
    private final Thread acceptor;

    Http(int port, int threads, Handler handler) throws IOException {
        this.handler = handler;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "allsafe-server-worker");
            t.setDaemon(true);
            return t;
        });
        acceptor = new Thread(this::acceptLoop, "allsafe-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    /** Closes the port (it is free again when this returns) and ends the workers. */
    void stop() {
        try {
            serverSocket.close();
            acceptor.join(5_000);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) e.printStackTrace();
            } catch (RuntimeException e) { // pool shut down while accepting
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Response response;
            try {
                Request request = read(in, out);
                if (request == null) return; // connection closed without a request
                response = handler.handle(request);
            } catch (BadRequest e) {
                response = text(400, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = text(500, "Internal error");
            }
            write(out, response);
        } catch (SocketException ignored) { // client went away
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static final class BadRequest extends IOException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private static Response text(int status, String message) {
        return new Response(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }

    // ---- reading ----

    private static Request read(InputStream in, OutputStream out) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) return null;
        String[] words = requestLine.split(" ");
        if (words.length < 2) throw new BadRequest("Bad request line");
        String target = new String(words[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        int q = target.indexOf('?');
        Request request = new Request(words[0].toUpperCase(Locale.ROOT), q < 0 ? target : target.substring(0, q));
        if (q >= 0) parseForm(target.substring(q + 1), request.params);

        int headerBytes = 0;
        for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
            if ((headerBytes += line.length()) > MAX_HEADER_BYTES) throw new BadRequest("Headers too large");
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            request.headers.merge(name, value, (a, b) -> a + (name.equals("cookie") ? "; " : ", ") + b);
        }

        if ("100-continue".equalsIgnoreCase(request.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        request.body = readBody(in, request.headers);

        String type = request.headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(request);
        }
        return request;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) throw new BadRequest("Truncated chunked body");
                int size;
                try {
                    size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
                } catch (NumberFormatException e) {
                    throw new BadRequest("Bad chunk size");
                }
                if (size == 0) break;
                if (body.size() + size > MAX_BODY_BYTES) throw new BadRequest("Body too large");
                body.write(readExactly(in, size));
                readLine(in); // CRLF after the chunk
            }
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) { } // trailers
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        if (length == null) return new byte[0];
        int n;
        try {
            n = Integer.parseInt(length.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("Bad Content-Length");
        }
        if (n < 0 || n > MAX_BODY_BYTES) throw new BadRequest("Body too large");
        return readExactly(in, n);
    }

    private static byte[] readExactly(InputStream in, int n) throws IOException {
        byte[] data = in.readNBytes(n);
        if (data.length < n) throw new BadRequest("Truncated body");
        return data;
    }

    /** A line up to LF, without CR/LF, read as ISO-8859-1; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (line.length() > MAX_HEADER_BYTES) throw new BadRequest("Line too long");
            if (c != '\r') line.append((char) c);
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /** a=1&b=2 into params; later values replace earlier ones. */
    static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!name.isEmpty()) params.put(name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // malformed %-escape: keep the raw text
            return s;
        }
    }

    private static void parseMultipart(Request request) throws BadRequest {
        String boundary = headerParam(request.headers.get("content-type"), "boundary");
        if (boundary == null) throw new BadRequest("Multipart without boundary");
        byte[] body = request.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // last
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) throw new BadRequest("Bad multipart body");
            Map<String, String> partHeaders = new HashMap<>();
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) partHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            int dataEnd = next - 2; // the CRLF before the delimiter belongs to it
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
            String disposition = partHeaders.get("content-disposition");
            String name = headerParam(disposition, "name");
            if (name != null) {
                String filename = headerParam(disposition, "filename");
                request.parts.put(name, new Part(name, filename, partHeaders.get("content-type"), data));
                if (filename == null) request.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    /** The value of param in a header like: form-data; name="picture"; filename="a.jpg". */
    private static String headerParam(String header, String param) {
        if (header == null) return null;
        for (String piece : header.split(";")) {
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(param)) {
                String v = piece.substring(eq + 1).trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- writing ----

    private static void write(OutputStream out, Response r) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        head.append("Content-Type: ").append(r.contentType).append("\r\n");
        head.append("Content-Length: ").append(r.body.length).append("\r\n");
        r.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.body);
        out.flush();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 404 -> "Not Found";
            default -> "Internal Server Error";
        };
    }
}
