package com.ixlaren.tachograph.HttpServer.http.exception;

/**
 * <p>A generic exception that indicates a problem during servlet execution.
 * It may contain the cause.</p>
 */
public class ServletException extends Exception {

    /**
     * <p>Constructs the generic servlet exception with a specified
     * message.</p>
     *
     * @param message the message
     */
    public ServletException(final String message) {
        // Checked, unlike the runtime exceptions beside it, so callers must catch or declare it.
        super(message);
    }

    /**
     * <p>Constructs the generic servlet exception with a specified message and cause.</p>
     *
     * @param message the message
     * @param cause   the cause
     */
    public ServletException(final String message, final Throwable cause) {
        // The message is kept as given and is not derived from the cause.
        super(message, cause);
    }

    /**
     * <p>Constructs the generic servlet exception with a specified cause.</p>
     *
     * @param cause the cause
     */
    public ServletException(final Throwable cause) {
        // The message becomes cause.toString(), or null for a null cause.
        super(cause);
    }
}
