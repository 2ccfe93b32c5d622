package server;

/**
 * Builds the server that a server service starts.
 */
public interface ServerFactory {

    /**
     * A new, not yet started server with its servlets mapped.
     */
    HttpServer createServer();
}
