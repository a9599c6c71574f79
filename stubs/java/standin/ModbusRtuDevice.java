// Stands in for a Modbus RTU slave on a serial line (an HVAC unit's controller) that the edge gateway
// polls and writes through ModbusRtuOperator. j2mod serves RTU framing on a serial port through
// jSerialComm; registers are kept in memory as in ModbusTcpDevice. Every unit id answers.
// On a machine without the hardware, make a pseudo-terminal pair and give one end to this stand-in
// and the other to the program. The program opens product.json edge.expands.commPortId + the protocol
// channel (an int), so name the program's end with a number: commPortId "/tmp/ttyV", channel 1 ->
//   socat -d -d pty,raw,echo=0,link=/tmp/ttyV0 pty,raw,echo=0,link=/tmp/ttyV1
//   java ... standin.ModbusRtuDevice /tmp/ttyV0
//
// Run:  java -cp 'target/classes:target/dependency/*' standin.ModbusRtuDevice <serialPort> [baud, default 9600] [seed.properties]
// Seed: as ModbusTcpDevice (holding.10=215, coil.0=1, input.3=..., discrete.1=...); 8 data bits, 1 stop bit, no parity.
package standin;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.util.Properties;

public class ModbusRtuDevice {
    private final ModbusSlave slave;
    private final ModbusTcpDevice registers;

    private ModbusRtuDevice(ModbusSlave slave, SimpleProcessImage image) {
        this.slave = slave;
        this.registers = new ModbusTcpDevice(slave, image);
    }

    public static void main(String[] args) throws Exception {
        int baud = args.length > 1 ? Integer.parseInt(args[1]) : 9600;
        start(args[0], baud, ModbusTcpDevice.seed(args.length > 2 ? args[2] : null));
        System.out.println("modbus rtu device on " + args[0] + " at " + baud);
        Thread.currentThread().join();
    }

    /**
     * Starts the slave in this process on the given serial port (8N1) with the given initial values.
     */
    public static ModbusRtuDevice start(String serialPort, int baud, Properties seed) throws Exception {
        SimpleProcessImage image = ModbusTcpDevice.image(seed);
        SerialParameters parameters = new SerialParameters();
        parameters.setPortName(serialPort);
        parameters.setBaudRate(baud);
        parameters.setEncoding("rtu");
        ModbusSlave slave = ModbusSlaveFactory.createSerialSlave(parameters);
        for (int unit = 0; unit < 248; unit++) {
            slave.addProcessImage(unit, image);
        }
        slave.open();
        return new ModbusRtuDevice(slave, image);
    }

    public void stop() {
        ModbusSlaveFactory.close(slave);
    }

    /**
     * The current value under a seed key such as "holding.10" or "coil.0".
     */
    public Object get(String key) throws Exception {
        return registers.get(key);
    }

    /**
     * Sets the value under a seed key as ModbusTcpDevice.set does (a reading or a panel change).
     */
    public void set(String key, String value) {
        registers.set(key, value);
    }
}
