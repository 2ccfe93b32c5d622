/*
 * Turns an exception raised while serving a request into the handler that writes the error
 * response. create tests the exception against known types in a fixed order. It then builds either
 * a plain status-text handler or an HTML error page through two private helpers, which add
 * "HTTP/1.1 " in front to form the status line.
 */
package http.error;

import com.ixlaren.tachograph.HttpServer.http.exception.AccessDeniedException;
import com.ixlaren.tachograph.HttpServer.http.exception.MethodNotAllowedException;
import com.ixlaren.tachograph.HttpServer.http.exception.NotFoundException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.LengthRequiredException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.MalformedOrUnsupportedMethodProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.PayloadTooLargeProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.ProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.RangeNotSatisfiableProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.StatusLineTooLongProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.UnsupportedProtocolException;
import com.ixlaren.tachograph.HttpServer.http.exception.protocol.UriTooLongProtocolException;

/**
 * Protocol errors get a plain status text; a missing, denied or refused resource and any other
 * failure get the HTML error page.
 */
public class DefaultHandlerFactory implements HandlerFactory {

    @Override
    public ResponseHandler create(RuntimeException ex) {
        // Resource-level errors come first and get an HTML page with a readable message.
        if (ex instanceof NotFoundException) {
            return page("404 Not Found", "The requested resource was not found on this server.");
        } else if (ex instanceof AccessDeniedException) {
            return page("403 Forbidden", "Access to the requested resource is denied.");
        } else if (ex instanceof MethodNotAllowedException) {
            return page("405 Method Not Allowed", "Only GET requests are served.");
        } else if (ex instanceof MalformedOrUnsupportedMethodProtocolException) {
            return text("501 Not Implemented");
        } else if (ex instanceof UnsupportedProtocolException) {
            return text("505 HTTP Version Not Supported");
        } else if (ex instanceof UriTooLongProtocolException || ex instanceof StatusLineTooLongProtocolException) {
            return text("414 URI Too Long");
        } else if (ex instanceof LengthRequiredException) {
            return text("411 Length Required");
        } else if (ex instanceof PayloadTooLargeProtocolException) {
            return text("413 Payload Too Large");
        } else if (ex instanceof RangeNotSatisfiableProtocolException) {
            return text("416 Range Not Satisfiable");
        } else if (ex instanceof ProtocolException) {
            return text("400 Bad Request");
        }
        // Anything unmatched becomes a 500 page. This includes null, since instanceof is false for
        // null.
        return page("500 Internal Server Error", "The server could not answer this request.");
    }

    private static ResponseHandler text(String status) {
        // The empty braces create an anonymous subclass. The status is used twice: once as the
        // full status line, for example "HTTP/1.1 411 Length Required", and once on its own.
        return new StatusTextHandler("HTTP/1.1 " + status, status) {
        };
    }

    private static ResponseHandler page(String status, String message) {
        // The message is wrapped in a paragraph tag and inserted as given, so it must already be
        // valid HTML. The last argument is always null here.
        return new ErrorPageHandler("HTTP/1.1 " + status, status, "<p>" + message + "</p>", null) {
        };
    }
}
