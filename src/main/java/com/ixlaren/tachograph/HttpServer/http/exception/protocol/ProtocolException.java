package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>Thrown while a request is parsed when it breaks the HTTP protocol. Unchecked, so the
 * server hands it to the {@code HandlerFactory} like any other runtime exception; a plain
 * instance stands for a bad request.</p>
 */
public class ProtocolException extends RuntimeException {

    /**
     * Constructs a {@code ProtocolException} with a specified message.
     *
     * @param message the message
     */
    public ProtocolException(final String message) {
        super(message);
    }
}
