/*
 * Checked exception for service failures, built with a message, a cause, or neither.
 */
package com.weldero.mediamanager.ha.singleton;

public class ServiceException extends Exception {

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException() {
    }

    public ServiceException(String msg) {
        super(msg);
    }
}
