/*
 * Holds one request's decoded path, fixed at construction and read by servlets through
 * getPathTranslated.
 */
package http;

/**
 * A parsed GET request as the servlets see it.
 */
public class HttpRequest {
    private final String pathTranslated;

    public HttpRequest(String pathTranslated) {
        this.pathTranslated = pathTranslated;
    }

    /**
     * The decoded path without the query string. It always starts with "/".
     */
    public String getPathTranslated() {
        return pathTranslated;
    }
}
