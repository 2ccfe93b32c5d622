package com.ixlaren.tachograph.HttpServer.http.exception.protocol;

/**
 * <p>A subclass of {@link ProtocolException} that should be thrown
 * if the requested range is not satisfiable (subrange of file).</p>
 */
public class RangeNotSatisfiableProtocolException extends ProtocolException {

    public RangeNotSatisfiableProtocolException() {
        // Fixed message; the requested range is not recorded.
        super("Range not satisfiable");
    }

}
