/*
 * The contract between the server and a servlet or error handler: set status, content type, length
 * and extra headers, then write the body through the raw stream or its UTF-8 writer.
 */
package http;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The response a servlet or an error handler writes. Headers go out before the first body
 * byte, so status and headers must be set before the body is written.
 */
public interface HttpResponse {

    /**
     * @param statusLine the whole status line, for example "HTTP/1.1 404 Not Found"
     */
    void setStatus(String statusLine);

    void setContentType(String contentType);

    void setContentLength(long length);

    Headers getHeaders();

    OutputStream getOutputStream();

    /**
     * A UTF-8 writer over {@link #getOutputStream()}.
     */
    PrintWriter getWriter();
}
