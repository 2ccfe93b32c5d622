package com.ixlaren.tachograph.HttpServer.http.exception;

/**
 * <p>Indicates that access to the requested resource is denied.</p>
 */
public class AccessDeniedException extends RuntimeException {

}
