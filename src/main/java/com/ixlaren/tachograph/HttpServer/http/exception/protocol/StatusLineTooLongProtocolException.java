package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>A subclass of {@link ProtocolException} that should be thrown
 * if the request's status line is too long.</p>
 */
public class StatusLineTooLongProtocolException extends ProtocolException {

    /**
     * Constructs a {@code StatusLineTooLongProtocolException}
     * with a specified message.
     *
     * @param message the message
     */
    public StatusLineTooLongProtocolException(final String message) {
        // The message is passed unchanged; the measured length is not stored.
        super(message);
    }
}
