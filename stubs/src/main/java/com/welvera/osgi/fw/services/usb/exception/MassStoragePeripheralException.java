/*
 * Stand-in for the framework's USB mass storage exception (see README.md).
 */
package com.welvera.osgi.fw.services.usb.exception;

public class MassStoragePeripheralException extends Exception {

    private static final long serialVersionUID = 1L;

    public MassStoragePeripheralException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
