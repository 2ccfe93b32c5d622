/*
 * Builds a not yet started HTTP server on the default port, with four servlets mapped by path
 * regex and a default handler factory that turns exceptions into error responses.
 */
package server;

import android.content.Context;

import app.http.servlet.IconServlet;
import app.http.servlet.IndexServlet;
import app.http.servlet.RecordImageServlet;
import app.http.servlet.VideoServlet;
import http.error.DefaultHandlerFactory;

/**
 * The recordings site: the index page, the app icon, thumbnails and photos, and videos.
 */
public class DefaultServerFactory implements ServerFactory {

    /**
     * The servlets read their resources through SettingsManager's context, so nothing is kept
     * from the given one.
     */
    public DefaultServerFactory(Context appContext) {
    }

    @Override
    public HttpServer createServer() {
        // Patterns are tried in the order added, against the whole decoded path. "/" alone gives
        // the index, and "/12.jpg" goes to the image servlet. "/a/12.jpg" matches no pattern and
        // is answered as not found.
        HttpServer server = new HttpServer(HttpServer.DEFAULT_PORT, new DefaultHandlerFactory());
        server.addServlet("/", new IndexServlet());
        server.addServlet("/icon\\.png", new IconServlet());
        server.addServlet("/[^/]+\\.jpg", new RecordImageServlet());
        server.addServlet("/[^/]+\\.mp4", new VideoServlet());
        return server;
    }
}
