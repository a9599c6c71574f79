// Stands in for the vendored serotonin modbus library (not served by any registry): a write request
// for one slave, carried out through j2mod. Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;

public abstract class ModbusRequest {
    protected final int slaveId;
    protected final int offset;

    protected ModbusRequest(int slaveId, int offset) {
        this.slaveId = slaveId;
        this.offset = offset;
    }

    /**
     * Sends this request through the given j2mod master.
     */
    public abstract void sendTo(AbstractModbusMaster master) throws ModbusException;
}
