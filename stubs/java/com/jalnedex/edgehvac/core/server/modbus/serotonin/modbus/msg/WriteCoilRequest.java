// Stands in for the vendored serotonin modbus library (not served by any registry): function 5,
// write single coil. Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;

public class WriteCoilRequest extends ModbusRequest {
    private final boolean value;

    public WriteCoilRequest(int slaveId, int offset, boolean value) {
        super(slaveId, offset);
        this.value = value;
    }

    @Override
    public void sendTo(AbstractModbusMaster master) throws ModbusException {
        master.writeCoil(slaveId, offset, value);
    }
}
