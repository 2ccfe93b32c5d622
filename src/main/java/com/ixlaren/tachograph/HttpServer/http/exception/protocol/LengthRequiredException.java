package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>Thrown if the length header is missing in a POST request.</p>
 */
public class LengthRequiredException extends ProtocolException {

    public LengthRequiredException() {
        // Fixed message; no detail about the request is carried.
        super("Length header is required for POST requests.");
    }

}
