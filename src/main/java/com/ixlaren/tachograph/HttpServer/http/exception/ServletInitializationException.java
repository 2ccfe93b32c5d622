package com.ixlaren.tachograph.HttpServer.http.exception;

/**
 * <p>An exception is thrown when the servlet initialization fails.</p>
 */
public class ServletInitializationException extends Exception {

    /**
     * <p>Constructs the servlet initialization exception with a specified
     * cause.</p>
     *
     * @param cause the cause
     */
    public ServletInitializationException(final Throwable cause) {
        // Checked; the message is cause.toString(), or null when the cause is null.
        super(cause);
    }
}
