package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>A subclass of {@link ProtocolException} that should be thrown
 * if the request uses an unsupported protocol.</p>
 */
public class UnsupportedProtocolException extends ProtocolException {

    /**
     * Construct a new {@code UnsupportedProtocolException}
     * with a specified message.
     *
     * @param message the message
     */
    public UnsupportedProtocolException(final String message) {
        // The message is passed unchanged; the rejected protocol is not stored.
        super(message);
    }
}
