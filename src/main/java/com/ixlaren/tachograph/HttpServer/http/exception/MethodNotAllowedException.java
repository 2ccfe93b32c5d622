package com.ixlaren.tachograph.HttpServer.http.exception;

/**
 * <p>Indicates that the HTTP method does not apply to the URI.</p>
 */
public class MethodNotAllowedException extends RuntimeException {

}
