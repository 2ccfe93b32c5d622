/*
 * Base for request handlers: subclasses implement service. All instances share one static
 * ServletContext, whose only job is mapping a file name's extension to a MIME type.
 */
package http;

import com.ixlaren.tachograph.HttpServer.http.exception.ServletException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A handler for the requests whose path the server maps to it. One instance serves all
 * connections at once, so servlets keep no per-request state.
 */
public abstract class HttpServlet {
    /**
     * Static, so every servlet returns the same context.
     */
    private static final ServletContext CONTEXT = new ServletContext();

    public abstract void service(HttpRequest request, HttpResponse response) throws ServletException;

    public ServletContext getServletContext() {
        return CONTEXT;
    }

    /**
     * What the servlets ask of the server: the MIME type of a file name.
     */
    public static class ServletContext {
        /**
         * Filled once in the static block and only read afterwards, so concurrent lookups see a
         * fixed map.
         */
        private static final Map<String, String> TYPES = new HashMap<>();

        static {
            TYPES.put("html", "text/html");
            TYPES.put("png", "image/png");
            TYPES.put("jpg", "image/jpeg");
            TYPES.put("jpeg", "image/jpeg");
            TYPES.put("mp4", "video/mp4");
        }

        /**
         * The type by the extension after the last dot; an unknown one is sent as bytes.
         */
        public String getMimeType(String name) {
            // lastIndexOf gives -1 when there is no dot, so the whole name is looked up. "README"
            // finds nothing and falls back, while "clip.MP4" is lowered to "mp4" and maps to
            // video/mp4.
            String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            return type != null ? type : "application/octet-stream";
        }
    }
}
