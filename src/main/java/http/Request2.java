package http;

/**
 * A parsed GET request as the servlets see it.
 */
public class Request2 {
    private final String pathTranslated;

    public Request2(String pathTranslated) {
        this.pathTranslated = pathTranslated;
    }

    /**
     * The decoded path without the query string. It always starts with "/".
     */
    public String getPathTranslated() {
        return pathTranslated;
    }
}
