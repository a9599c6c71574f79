package com.jalnedex.edgehvac.core.exception;

/**
 * The device cannot be reached; the IO task marks it offline.
 */
public class ConnectException extends Exception {
    public ConnectException(String message) {
        super(message);
    }
}
