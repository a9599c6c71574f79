// Stands in for the vendored serotonin modbus library (not served by any registry): function 15,
// write multiple coils. Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.util.BitVector;

public class WriteCoilsRequest extends ModbusRequest {
    private final boolean[] values;

    public WriteCoilsRequest(int slaveId, int offset, boolean[] values) {
        super(slaveId, offset);
        this.values = values;
    }

    @Override
    public void sendTo(AbstractModbusMaster master) throws ModbusException {
        BitVector bits = new BitVector(values.length);
        for (int i = 0; i < values.length; i++) {
            bits.setBit(i, values[i]);
        }
        master.writeMultipleCoils(slaveId, offset, bits);
    }
}
