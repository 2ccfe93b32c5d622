/*
 * Chooses the ResponseHandler that will write the error response for a given runtime exception.
 */
package http.error;

public interface HandlerFactory {
    ResponseHandler create(RuntimeException ex);
}
