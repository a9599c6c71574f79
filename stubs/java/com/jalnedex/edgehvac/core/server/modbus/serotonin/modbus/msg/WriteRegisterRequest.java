// Stands in for the vendored serotonin modbus library (not served by any registry): function 6,
// write single register (the low 16 bits of the value). Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class WriteRegisterRequest extends ModbusRequest {
    private final int value;

    public WriteRegisterRequest(int slaveId, int offset, int value) {
        super(slaveId, offset);
        this.value = value;
    }

    @Override
    public void sendTo(AbstractModbusMaster master) throws ModbusException {
        master.writeSingleRegister(slaveId, offset, new SimpleRegister(value & 0xFFFF));
    }
}
