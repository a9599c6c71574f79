// Stands in for the vendored serotonin modbus library (not served by any registry): a failed Modbus
// exchange. Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.exception;

public class ModbusTransportException extends Exception {
    public ModbusTransportException(String message) {
        super(message);
    }

    public ModbusTransportException(Throwable cause) {
        super(cause);
    }
}
