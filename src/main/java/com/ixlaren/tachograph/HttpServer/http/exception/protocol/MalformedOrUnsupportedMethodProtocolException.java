package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>A subclass of {@link ProtocolException} that should be thrown
 * if this is met either malformed or unsupported HTTP method.</p>
 */
public class MalformedOrUnsupportedMethodProtocolException extends ProtocolException {

    /**
     * Construct a new {@code MalformedOrUnsupportedMethodProtocolException}
     * with a specified message.
     *
     * @param message the message
     */
    public MalformedOrUnsupportedMethodProtocolException(final String message) {
        // The message is passed unchanged to ProtocolException; this class adds no state of its
        // own.
        super(message);
    }
}
