/*
 * Sends a status with its text as a text/plain body, and serves as the base that ErrorPageHandler
 * builds on. handle sets the status, type and length before writing the body and flushing through
 * HttpResponseImpl.
 */
package http.error;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import server.HttpResponseImpl;
import http.HttpResponse;

public abstract class StatusTextHandler implements ResponseHandler {
    protected final String status;
    /**
     * Used as the plain-text body here and as the page title in ErrorPageHandler.
     */
    protected final String body;

    public StatusTextHandler(String status, String body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public void handle(HttpResponse response) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain");
        // The length in bytes of the UTF-8 body the writer sends.
        response.setContentLength(body.getBytes(StandardCharsets.UTF_8).length);
        response.getWriter().write(body);
        ((HttpResponseImpl) response).flush();
    }

}
