// Stands in for the vendored serotonin modbus library (not served by any registry): function 16,
// write multiple registers. Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class WriteRegistersRequest extends ModbusRequest {
    private final short[] values;

    public WriteRegistersRequest(int slaveId, int offset, short[] values) {
        super(slaveId, offset);
        this.values = values;
    }

    @Override
    public void sendTo(AbstractModbusMaster master) throws ModbusException {
        Register[] registers = new Register[values.length];
        for (int i = 0; i < values.length; i++) {
            registers[i] = new SimpleRegister(values[i] & 0xFFFF);
        }
        master.writeMultipleRegisters(slaveId, offset, registers);
    }
}
