/*
 * Answers an error with an HTML body instead of the plain text that StatusTextHandler sends.
 * handle sets the status and content type first, then sends either a page built by ErrorPage from
 * the status text and message, or a file read from errorPagePath. The response is cast to
 * HttpResponseImpl for flushing and streaming, so these methods depend on that implementation.
 */
package http.error;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.util.IoUtils;
import server.HttpResponseImpl;
import http.HttpResponse;

public abstract class ErrorPageHandler extends StatusTextHandler {
    private final String errorPagePath;

    protected String message;

    public ErrorPageHandler(String status, String body, String message, String errorPagePath) {
        super(status, body);
        this.errorPagePath = errorPagePath;
        this.message = message;
    }

    private void writeMessage(HttpResponse response) throws IOException {
        ErrorPage errorPage = new ErrorPage();
        // The inherited status text becomes the page title.
        errorPage.setTitle(body);
        errorPage.setMessage(message);
        String errorPageHtml = errorPage.toString();
        response.getWriter().write(errorPageHtml);
        ((HttpResponseImpl) response).flush();
    }

    private void writeFile(HttpResponse response, File file)
            throws IOException {
        // Content-Length is set and the headers are flushed before the body, so the client gets
        // the length ahead of the streamed file.
        response.setContentLength(file.length());
        ((HttpResponseImpl) response).flushHeaders();
        FileInputStream in = new FileInputStream(file);

        try {
            ((HttpResponseImpl) response).serveStream(in);
            ((HttpResponseImpl) response).flush();
        } finally {
            // Closes the file even when streaming throws.
            IoUtils.closeQuietly(in);
        }
    }

    @Override
    public void handle(HttpResponse response) throws IOException {
        response.setStatus(status);
        response.setContentType("text/html");

        // A null or empty path selects the generated page. A path to a missing file throws an
        // IOException naming the status and the path, with no fallback.
        if (errorPagePath == null || errorPagePath.equals("")) {
            writeMessage(response);
        } else {
            File file = new File(errorPagePath);
            if (!file.exists()) {
                throw new IOException(status + " occurred, specified error handler (" + errorPagePath + ") was not found.");
            }
            writeFile(response, file);
        }
    }

}
