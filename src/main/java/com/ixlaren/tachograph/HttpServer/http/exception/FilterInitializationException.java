package com.ixlaren.tachograph.HttpServer.http.exception;

/**
 * <p>An exception is thrown when the filter initialization fails.</p>
 */
public class FilterInitializationException extends Exception {

    /**
     * <p>Constructs the filter initialization exception with a specified
     * cause.</p>
     *
     * @param cause the cause
     */
    public FilterInitializationException(final Throwable cause) {
        // The message defaults to cause.toString(), or null when the cause is null.
        super(cause);
    }
}
