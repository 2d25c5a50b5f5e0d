/*
 * Stand-in for the framework's USB mass storage service (see README.md).
 */
package com.welvera.osgi.fw.services.usb;

import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;

public interface MassStoragePeripheral {

    void moveTo(String source, String folder, String name) throws MassStoragePeripheralException;

    boolean isUsbDeviceAvailable();
}
