package com.ixlaren.tachograph.HttpServer.http.protocol.parser;

/**
 * <p>Used when I/O stream contains malformed data.</p>
 */
public class MalformedInputException extends Exception {

    /**
     * Constructs the exception with a specified message.
     *
     * @param message the message
     */
    public MalformedInputException(final String message) {
        // Checked, and outside the ProtocolException hierarchy.
        super(message);
    }

}
