package com.jalnedex.edgehvac.core.server.modbus;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.BatchRead;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.BatchResults;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.ModbusMaster;

/**
 * Modbus master creation and batch read. Both create methods connect at once and throw when the
 * slave or the serial port cannot be reached.
 */
public class MModbusUtil {

    public static ModbusMaster createTcpMaster(String host, int port) throws Exception {
        ModbusMaster master = new ModbusMaster(new ModbusTCPMaster(host, port));
        master.init();
        return master;
    }

    /**
     * stopBits 1 or 2; parity 0 none, 1 odd, 2 even.
     */
    public static ModbusMaster createRtuMaster(String port, int baud, int dataBits, int stopBits, int parity) throws Exception {
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName(port);
        parameters.setBaudRate(baud);
        parameters.setDatabits(dataBits);
        // jSerialComm numbers two stop bits 3 (2 is one and a half)
        parameters.setStopbits(stopBits == 2 ? SerialPort.TWO_STOP_BITS : stopBits);
        parameters.setParity(parity);
        parameters.setEncoding("rtu");
        ModbusMaster master = new ModbusMaster(new ModbusSerialMaster(parameters));
        master.init();
        return master;
    }

    public static BatchResults<String> batchRead(ModbusMaster master, BatchRead<String> batchRead) throws Exception {
        return master.send(batchRead);
    }
}
