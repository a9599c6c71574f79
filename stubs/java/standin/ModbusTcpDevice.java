// Stands in for a Modbus TCP slave (an HVAC unit's controller) that the edge gateway polls and
// writes through ModbusTcpOperator. j2mod serves the protocol on 127.0.0.1; coils, discrete inputs,
// holding and input registers 0..999 are kept in memory, so writes change what later reads return.
// Every unit id answers with the same registers.
//
// Run:  java -cp 'target/classes:target/dependency/*' standin.ModbusTcpDevice <port> [seed.properties]
// Seed: one value a line, e.g. holding.10=215  coil.0=1  input.3=-40  discrete.1=true
package standin;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Properties;

public class ModbusTcpDevice {
    static final int SIZE = 1000;

    private final ModbusSlave slave;
    private final SimpleProcessImage image;

    ModbusTcpDevice(ModbusSlave slave, SimpleProcessImage image) {
        this.slave = slave;
        this.image = image;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), seed(args.length > 1 ? args[1] : null));
        System.out.println("modbus tcp device on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    /**
     * Starts the slave in this process on 127.0.0.1:port with the given initial values.
     */
    public static ModbusTcpDevice start(int port, Properties seed) throws Exception {
        SimpleProcessImage image = image(seed);
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
        for (int unit = 0; unit < 248; unit++) {
            slave.addProcessImage(unit, image);
        }
        slave.open();
        return new ModbusTcpDevice(slave, image);
    }

    public void stop() {
        ModbusSlaveFactory.close(slave);
    }

    /**
     * The current value under a seed key such as "holding.10" (an int 0..65535) or "coil.0" (a boolean).
     */
    public Object get(String key) throws Exception {
        String[] parts = key.split("\\.");
        int address = Integer.parseInt(parts[1]);
        switch (parts[0]) {
            case "coil": return image.getDigitalOut(address).isSet();
            case "discrete": return image.getDigitalIn(address).isSet();
            case "holding": return image.getRegister(address).getValue();
            case "input": return image.getInputRegister(address).getValue();
            default: throw new IllegalArgumentException("unknown key " + key);
        }
    }

    /**
     * Sets the value under a seed key as a seed line would, e.g. set("input.1", "425") for a
     * reading that changes on the device.
     */
    public void set(String key, String value) {
        String[] parts = key.split("\\.");
        int address = Integer.parseInt(parts[1]);
        switch (parts[0]) {
            case "coil": image.setDigitalOut(address, new SimpleDigitalOut(bool(value))); break;
            case "discrete": image.setDigitalIn(address, new SimpleDigitalIn(bool(value))); break;
            case "holding": image.setRegister(address, new SimpleRegister(word(value))); break;
            case "input": image.setInputRegister(address, new SimpleInputRegister(word(value))); break;
            default: throw new IllegalArgumentException("unknown key " + key);
        }
    }

    static Properties seed(String file) throws IOException {
        Properties seed = new Properties();
        if (file != null) {
            try (Reader reader = new FileReader(file)) {
                seed.load(reader);
            }
        }
        return seed;
    }

    static SimpleProcessImage image(Properties seed) {
        SimpleProcessImage image = new SimpleProcessImage();
        for (int address = 0; address < SIZE; address++) {
            image.addDigitalOut(new SimpleDigitalOut(bool(seed.getProperty("coil." + address))));
            image.addDigitalIn(new SimpleDigitalIn(bool(seed.getProperty("discrete." + address))));
            image.addRegister(new SimpleRegister(word(seed.getProperty("holding." + address))));
            image.addInputRegister(new SimpleInputRegister(word(seed.getProperty("input." + address))));
        }
        return image;
    }

    private static boolean bool(String value) {
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    private static int word(String value) {
        return value == null ? 0 : Integer.parseInt(value.trim()) & 0xFFFF;
    }
}
