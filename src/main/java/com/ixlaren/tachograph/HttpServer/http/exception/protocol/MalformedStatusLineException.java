package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>Thrown if the request's status line is malformed.</p>
 */
public class MalformedStatusLineException extends ProtocolException {

    /**
     * Constructs a {@link MalformedStatusLineException} with a specified message.
     *
     * @param message the message
     */
    public MalformedStatusLineException(final String message) {
        // The message is passed unchanged; this class adds no fields.
        super(message);
    }
}
