/*
 * Contract for objects that write a whole response into an HttpResponse, throwing IOException when
 * writing fails.
 */
package http.error;

import java.io.IOException;

import http.HttpResponse;

public interface ResponseHandler {
    void handle(HttpResponse response) throws IOException;
}
