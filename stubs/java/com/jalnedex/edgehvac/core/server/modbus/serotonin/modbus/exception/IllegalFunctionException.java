// Stands in for the vendored serotonin modbus library (not served by any registry): a function code
// the master cannot send. Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.exception;

public class IllegalFunctionException extends ModbusTransportException {
    public IllegalFunctionException(byte functionCode, int slaveId) {
        super("illegal function code " + functionCode + " for slave " + slaveId);
    }
}
