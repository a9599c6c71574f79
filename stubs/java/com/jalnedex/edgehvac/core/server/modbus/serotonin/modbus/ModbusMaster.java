// Stands in for the vendored serotonin modbus library (not served by any registry): a Modbus master.
// Own code written from the project's callers; framing (TCP, RTU) is j2mod's.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.exception.ModbusTransportException;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.locator.BaseLocator;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg.ModbusRequest;

import java.util.Map;

public class ModbusMaster {
    private final AbstractModbusMaster master;

    public ModbusMaster(AbstractModbusMaster master) {
        this.master = master;
    }

    /**
     * Connects at once; throws when the slave cannot be reached.
     */
    public void init() throws Exception {
        master.connect();
    }

    public void send(ModbusRequest request) throws ModbusTransportException {
        try {
            request.sendTo(master);
        } catch (ModbusException e) {
            throw new ModbusTransportException(e);
        }
    }

    /**
     * One request per locator; the first failure ends the batch.
     */
    public <K> BatchResults<K> send(BatchRead<K> batch) throws ModbusTransportException {
        BatchResults<K> results = new BatchResults<>();
        for (Map.Entry<K, BaseLocator<?>> entry : batch.getLocators().entrySet()) {
            try {
                results.addResult(entry.getKey(), entry.getValue().read(master));
            } catch (ModbusException e) {
                throw new ModbusTransportException(e);
            }
        }
        return results;
    }

    public void destroy() {
        master.disconnect();
    }
}
