package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>A subclass of {@link ProtocolException} that should be thrown
 * if the payload does not fit its limit.</p>
 */
public class PayloadTooLargeProtocolException extends ProtocolException {

    /**
     * Constructs a {@code PayloadTooLargeProtocolException}
     * with a specified message.
     *
     * @param message the message
     */
    public PayloadTooLargeProtocolException(final String message) {
        // The message is passed unchanged; the limit that was exceeded is not stored.
        super(message);
    }
}
