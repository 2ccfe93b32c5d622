package com.ixlaren.tachograph.HttpServer.http.exception;

/**
 * <p>Indicates that the resource (file, directory, action...) does not exist.</p>
 */
public class NotFoundException extends RuntimeException {

}
