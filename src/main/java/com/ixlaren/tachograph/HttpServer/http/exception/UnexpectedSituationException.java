package com.ixlaren.tachograph.HttpServer.http.exception;

/**
 * <p>Indicates a situation that should never happen, i.e. an internal
 * bug rather than a problem with the processed data.</p>
 */
public class UnexpectedSituationException extends RuntimeException {

    /**
     * <p>Constructs the exception with a specified message.</p>
     *
     * @param message the message
     */
    public UnexpectedSituationException(final String message) {
        // Unchecked, so it can leave any method without a throws clause.
        super(message);
    }

    /**
     * <p>Constructs the exception with a specified message and cause.</p>
     *
     * @param message the message
     * @param cause   the initial cause
     */
    public UnexpectedSituationException(final String message, final Throwable cause) {
        // The message is kept as given; the cause stays reachable through getCause().
        super(message, cause);
    }

    /**
     * <p>Constructs the exception with a specified cause.</p>
     *
     * @param cause the initial cause
     */
    public UnexpectedSituationException(final Throwable cause) {
        // The message becomes cause.toString(), or null for a null cause.
        super(cause);
    }
}
