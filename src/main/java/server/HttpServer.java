/*
 * Accepts connections on a background thread, reads one request per connection, matches the
 * decoded path against the registered regexes and runs the first servlet that matches. readRequest
 * checks the request line and headers in a fixed order, and each failure raises its own runtime
 * exception. serve turns those exceptions, and servlet failures, into a replacement response
 * through the handler factory, unless the servlet has already committed its status line. start and
 * stop share the volatile serverSocket with the accept loop, which ends when stop closes it.
 */
package server;

import com.ixlaren.tachograph.HttpServer.http.exception.MethodNotAllowedException;
import com.ixlaren.tachograph.HttpServer.http.exception.NotFoundException;
import com.ixlaren.tachograph.HttpServer.http.exception.ServletException;
import com.ixlaren.tachograph.HttpServer.http.exception.UnexpectedSituationException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.LengthRequiredException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.MalformedOrUnsupportedMethodProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.MalformedStatusLineException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.PayloadTooLargeProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.ProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.StatusLineTooLongProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.UnsupportedProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.UriTooLongProtocolException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import http.HttpServlet;
import http.HttpRequest;
import http.error.HandlerFactory;

/**
 * A small HTTP/1.1 server on all interfaces of this device. One thread accepts; each connection
 * gets its own thread, which reads one GET request, runs the servlet mapped to its path and
 * closes the connection. Every runtime exception, the protocol ones included, is answered by
 * the handler that the {@link HandlerFactory} makes for it.
 */
public class HttpServer implements Runnable {
    /**
     * The port the access address names; when it is taken, any free port is used instead.
     */
    public static final int DEFAULT_PORT = 8080;
    /**
     * Applies to the request line and to each header line. It counts bytes, since lines are
     * decoded as ISO-8859-1.
     */
    static final int MAX_LINE_LENGTH = 8192;
    static final int MAX_URI_LENGTH = 2048;
    static final int MAX_HEADERS = 100;
    /**
     * 1,048,576 bytes, compared with the declared Content-Length of POST and PUT only. No request
     * body is ever read.
     */
    static final long MAX_PAYLOAD = 1024 * 1024;
    /**
     * Read timeout per connection. A client idle this long causes an IOException, and the
     * connection closes without an answer.
     */
    private static final int SOCKET_TIMEOUT_MS = 30000;
    /**
     * Methods accepted in the request line. Any other name is a malformed-method error, while a
     * listed method other than GET is refused later as not allowed.
     */
    private static final List<String> METHODS = Arrays.asList(
            "GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS", "TRACE", "CONNECT", "PATCH");

    private final int port;
    private final HandlerFactory handlerFactory;
    /**
     * Insertion-ordered, so resolve tries the patterns in the order addServlet was called.
     */
    private final Map<Pattern, HttpServlet> servlets = new LinkedHashMap<>();
    /**
     * Volatile because the accept thread and callers of isRunning and getPort read it without the
     * lock.
     */
    private volatile ServerSocket serverSocket;

    public HttpServer(int port, HandlerFactory handlerFactory) {
        this.port = port;
        this.handlerFactory = handlerFactory;
    }

    /**
     * Maps the paths that match the whole regex to the servlet; the first match wins.
     */
    public void addServlet(String pathRegex, HttpServlet servlet) {
        // Adding the same regex string again adds a second entry, because Pattern does not
        // override equals; the earlier entry keeps winning.
        servlets.put(Pattern.compile(pathRegex), servlet);
    }

    public synchronized void start() throws IOException {
        if (isRunning()) {
            return;
        }
        ServerSocket socket = new ServerSocket();
        // Address reuse lets a restart bind the port while connections of the earlier socket are
        // still closing.
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(port));
        } catch (BindException e) {
            // When the port is taken, the unbound socket is closed and a new one takes any free
            // port; getPort then reports the port actually bound.
            socket.close();
            socket = new ServerSocket(0);
        }
        serverSocket = socket;
        // The accept loop runs on its own thread and reads the socket field set just above.
        new Thread(this, "HttpServer").start();
    }

    public synchronized void stop() {
        ServerSocket socket = serverSocket;
        // Cleared before closing, so isRunning and getPort report stopped at once. Closing makes
        // the blocked accept throw, and the loop returns.
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isRunning() {
        ServerSocket socket = serverSocket;
        return socket != null && !socket.isClosed();
    }

    /**
     * The port listened on, or -1 when stopped.
     */
    public int getPort() {
        ServerSocket socket = serverSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    @Override
    public void run() {
        // Keeps the socket that was current when this thread began, so a later start with a new
        // socket does not steer this loop.
        ServerSocket socket = serverSocket;
        while (socket != null && !socket.isClosed()) {
            try {
                // Each accepted client gets a new thread, so a slow client does not hold up
                // accept.
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "HttpConnection").start();
            } catch (IOException e) {
                // Closed by stop().
                return;
            }
        }
    }

    void serve(Socket client) {
        // try-with-resources closes the socket after the response or on any IOException, which is
        // what ends a body sent without a length.
        try (Socket socket = client) {
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            HttpResponseImpl response = new HttpResponseImpl(out);
            try {
                HttpRequest request = readRequest(in);
                // Null means the client closed before sending a line. The connection is then
                // closed with nothing written.
                if (request == null) {
                    return;
                }
                // resolve throws NotFoundException when no pattern matches, so an unknown path
                // takes the same error route as a failing servlet.
                resolve(request.getPathTranslated()).service(request, response);
            } catch (RuntimeException | ServletException e) {
                // Once the status line is out, nothing else can be told to the client.
                if (response.isCommitted()) {
                    return;
                }
                // A new response drops the old status, headers and any text still held in the old
                // writer. None of it reached the stream, since the status line was not out yet.
                response = new HttpResponseImpl(out);
                // A checked ServletException is wrapped, so the handler factory only ever receives
                // runtime exceptions.
                handlerFactory.create(e instanceof RuntimeException ? (RuntimeException) e
                        : new UnexpectedSituationException(e)).handle(response);
            }
            // Pushes out the servlet's or the handler's response. Closing the socket alone would
            // not flush the buffered stream, so that output would be lost.
            response.flush();
        } catch (IOException e) {
            // The client went away or timed out.
        }
    }

    private HttpServlet resolve(String path) {
        for (Map.Entry<Pattern, HttpServlet> entry : servlets.entrySet()) {
            // matches() needs the whole path to match, so the pattern "/" does not catch every
            // path.
            if (entry.getKey().matcher(path).matches()) {
                return entry.getValue();
            }
        }
        throw new NotFoundException();
    }

    /**
     * Reads the request line and headers. Returns null when the client closed before sending
     * anything.
     */
    static HttpRequest readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null) {
            return null;
        }
        // readLine stops one byte past the limit, so an over-long line arrives here with length
        // MAX_LINE_LENGTH + 1.
        if (line.length() > MAX_LINE_LENGTH) {
            throw new StatusLineTooLongProtocolException("Status line is longer than " + MAX_LINE_LENGTH);
        }
        // The -1 limit keeps empty trailing parts. "GET / HTTP/1.1 " then splits into four parts
        // and is rejected, as is a line with a double space.
        String[] parts = line.split(" ", -1);
        if (parts.length != 3 || parts[1].isEmpty()) {
            throw new MalformedStatusLineException("Malformed status line: " + line);
        }
        String method = parts[0];
        if (!METHODS.contains(method)) {
            throw new MalformedOrUnsupportedMethodProtocolException("Unsupported method: " + method);
        }
        // The pattern checks only the form. "HTTP/2.0" passes it and is refused as unsupported on
        // the next check, while "HTTP/2" is malformed here.
        if (!parts[2].matches("HTTP/\\d\\.\\d")) {
            throw new MalformedStatusLineException("Malformed protocol: " + parts[2]);
        }
        if (!"HTTP/1.1".equals(parts[2]) && !"HTTP/1.0".equals(parts[2])) {
            throw new UnsupportedProtocolException("Unsupported protocol: " + parts[2]);
        }
        // The length is checked on the raw target, before percent-decoding.
        if (parts[1].length() > MAX_URI_LENGTH) {
            throw new UriTooLongProtocolException("URI is longer than " + MAX_URI_LENGTH);
        }
        // Headers are read even for methods refused below, so a bad header line is reported before
        // method-not-allowed.
        Map<String, String> headers = readHeaders(in);
        if ("POST".equals(method) || "PUT".equals(method)) {
            // readHeaders lowercased the names, so this finds Content-Length whatever its case.
            String length = headers.get("content-length");
            if (length == null) {
                throw new LengthRequiredException();
            }
            try {
                // A value such as "12x" fails to parse and is reported as a malformed
                // Content-Length. "2000000" parses but exceeds 1,048,576, so it is too large.
                if (Long.parseLong(length.trim()) > MAX_PAYLOAD) {
                    throw new PayloadTooLargeProtocolException("Payload is larger than " + MAX_PAYLOAD);
                }
            } catch (NumberFormatException e) {
                throw new ProtocolException("Malformed Content-Length: " + length);
            }
        }
        // Only pages and files are served here.
        if (!"GET".equals(method)) {
            throw new MethodNotAllowedException();
        }
        // Only the decoded path is kept; the query and the headers are dropped.
        return new HttpRequest(decodePath(parts[1]));
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        // The named readLine throws when input ends before the empty line that closes the headers.
        while (!(line = readLine(in, "Header")).isEmpty()) {
            int colon = line.indexOf(':');
            // -1 is a line without a colon and 0 is an empty name such as ": x"; both are
            // malformed.
            if (colon <= 0) {
                throw new ProtocolException("Malformed header: " + line);
            }
            // Checked before adding, so at most 100 distinct names are kept. A repeated name
            // overwrites its value without raising the count.
            if (headers.size() == MAX_HEADERS) {
                throw new ProtocolException("More than " + MAX_HEADERS + " headers");
            }
            // Names are trimmed and lowercased and values trimmed; of repeated headers, the last
            // one wins.
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static String readLine(InputStream in, String what) throws IOException {
        String line = readLine(in);
        if (line == null) {
            throw new ProtocolException(what + " expected, the request ended");
        }
        if (line.length() > MAX_LINE_LENGTH) {
            throw new ProtocolException(what + " line is longer than " + MAX_LINE_LENGTH);
        }
        return line;
    }

    /**
     * One line without its CR LF; a line past the limit is cut one byte after it. Null at the
     * end of input.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reading stops at LF, at end of input, or once the line holds MAX_LINE_LENGTH + 1 bytes.
        // The rest of a long line is left unread.
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
            if (line.size() > MAX_LINE_LENGTH) {
                break;
            }
        }
        // A last line without an LF is still returned. Only end of input with nothing read gives
        // null.
        if (b == -1 && line.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so the lengths compared with the limits are byte
        // counts.
        String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        // Removes one CR before the LF. A line ended by a bare LF is accepted as well.
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * The path of an origin-form target without its query, percent-decoded as UTF-8.
     */
    private static String decodePath(String target) {
        // A target such as "*", or a full URL with a scheme, is rejected here.
        if (!target.startsWith("/")) {
            throw new MalformedStatusLineException("Malformed request target: " + target);
        }
        int query = target.indexOf('?');
        String path = query < 0 ? target : target.substring(0, query);
        try {
            // The plus is escaped first so that URLDecoder keeps it as a plus instead of turning
            // it into a space: "/a+b%20c.mp4" becomes "/a+b c.mp4". A bad escape such as "%zz"
            // raises IllegalArgumentException and is reported as a malformed target.
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            throw new MalformedStatusLineException("Malformed request target: " + target);
        }
    }
}
