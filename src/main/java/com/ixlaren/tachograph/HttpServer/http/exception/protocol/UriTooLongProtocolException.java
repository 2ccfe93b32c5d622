package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>A subclass of {@link ProtocolException} that should be thrown
 * if the request URI is too long.</p>
 */
public class UriTooLongProtocolException extends ProtocolException {

    /**
     * Constructs a {@code UriTooLongProtocolException}
     * with a specified message.
     *
     * @param message the message
     */
    public UriTooLongProtocolException(final String message) {
        // The message is passed unchanged; the URI is not kept.
        super(message);
    }
}
