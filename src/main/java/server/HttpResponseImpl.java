/*
 * Holds a response's status line and headers until the first body write or flush, then writes them
 * once, ending with Connection: close, ahead of the body on the connection's stream. The body
 * stream and the UTF-8 writer, made on first use, both pass through flushHeaders, so whichever
 * writes first commits the response. isCommitted lets the server tell whether an error response
 * can still replace it.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import http.Headers;
import http.HttpResponse;

/**
 * The response on one connection. The status line and headers are sent just before the first
 * body byte, or by {@link #flushHeaders()}; the connection closes after the response, so a body
 * without a length ends there.
 */
public class HttpResponseImpl implements HttpResponse {
    private final OutputStream out;
    private final Headers headers = new Headers();
    /**
     * The whole status line, sent as given. Setting it after the commit changes nothing on the
     * wire.
     */
    private String status = "HTTP/1.1 200 OK";
    private boolean committed;
    private PrintWriter writer;

    /**
     * The body stream: it sends the headers first, and its close only flushes, because the
     * servlets close it while the server still owns the socket.
     */
    private final OutputStream body = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            // Every write path goes through flushHeaders, so status and headers set after the
            // first byte are never sent.
            flushHeaders();
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            flushHeaders();
            out.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            flushHeaders();
            out.flush();
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    };

    public HttpResponseImpl(OutputStream out) {
        this.out = out;
        // Every response starts as UTF-8 HTML until a servlet calls setContentType.
        headers.setHeader("Content-Type", "text/html; charset=UTF-8");
    }

    @Override
    public void setStatus(String statusLine) {
        status = statusLine;
    }

    @Override
    public void setContentType(String contentType) {
        headers.setHeader("Content-Type", contentType);
    }

    @Override
    public void setContentLength(long length) {
        headers.setHeader("Content-Length", String.valueOf(length));
    }

    @Override
    public Headers getHeaders() {
        return headers;
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            // Made once and reused, so text buffered in it is not lost between calls. That text
            // reaches the body, and with it the headers, only when the writer is flushed.
            writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
        }
        return writer;
    }

    /**
     * True once the status line has gone out; then it can no longer be changed.
     */
    public boolean isCommitted() {
        return committed;
    }

    public void flushHeaders() throws IOException {
        if (committed) {
            return;
        }
        // Set before the write, so a write that throws does not send the headers again on the next
        // call.
        committed = true;
        StringBuilder sb = new StringBuilder(status).append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // Every response closes the connection, so a body without Content-Length ends when the
        // socket closes. The empty line ends the header block.
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void serveStream(InputStream in) throws IOException {
        // Copies the stream in 8 KiB chunks through the body stream, so the first chunk commits
        // the headers. The input stream is not closed here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
    }

    /**
     * Sends what the writer holds, and the headers when nothing else was written.
     */
    public void flush() throws IOException {
        // The writer goes first, so its buffered text follows the headers. body.flush then commits
        // the headers even for an empty body and pushes out the buffered connection stream.
        if (writer != null) {
            writer.flush();
        }
        body.flush();
    }
}
