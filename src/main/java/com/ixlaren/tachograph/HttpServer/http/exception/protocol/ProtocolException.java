/*
 * Unchecked exception carrying only a message, serving as the common parent for HTTP
 * protocol-violation errors.
 */
package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>Base of the exceptions thrown when a request breaks the HTTP protocol.</p>
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }
}
