package http.error;

import java.io.IOException;

import server.HttpResponseImpl;
import servlet.HttpResponse;

/**
 * Sends a fixed status and body as plain text. The response must be an HttpResponseImpl, because
 * handle casts it.
 */
public abstract class StatusTextHandler implements ResponseHandler {
    protected final String status;
    protected final String body;

    public StatusTextHandler(String status, String body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public void handle(HttpResponse response) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain");
        // Uses the char count, which equals the byte length only when every character encodes to a
        // single byte.
        response.setContentLength(body.length());
        response.getWriter().write(body);
        ((HttpResponseImpl) response).flush();
    }

}
