// Stands in for the vendored serotonin modbus library (not served by any registry): where one value
// lives on a slave and how its registers decode. Own code written from the project's callers; the
// reads go through j2mod.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.locator;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;

public class BaseLocator<T> {
    /**
     * The read code: 1 coils, 2 discrete inputs, 3 holding registers, 4 input registers.
     */
    private final int range;
    private final int slaveId;
    private final int offset;
    private final int dataType;

    private BaseLocator(int range, int slaveId, int offset, int dataType) {
        this.range = range;
        this.slaveId = slaveId;
        this.offset = offset;
        this.dataType = dataType;
    }

    public static BaseLocator<Boolean> coilStatus(int slaveId, int offset) {
        return new BaseLocator<>(1, slaveId, offset, 1);
    }

    public static BaseLocator<Boolean> inputStatus(int slaveId, int offset) {
        return new BaseLocator<>(2, slaveId, offset, 1);
    }

    public static BaseLocator<Number> holdingRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator<>(3, slaveId, offset, dataType);
    }

    public static BaseLocator<Number> inputRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator<>(4, slaveId, offset, dataType);
    }

    /**
     * The data type codes as ModbusOperator picks them:
     * {register count, signed, floating point, bytes swapped in each register, register order reversed}.
     */
    static int[] layout(int dataType) {
        switch (dataType) {
            case 2: return new int[]{1, 0, 0, 0, 0};
            case 3: return new int[]{1, 1, 0, 0, 0};
            case 22: return new int[]{1, 0, 0, 1, 0};
            case 23: return new int[]{1, 1, 0, 1, 0};
            case 4: return new int[]{2, 0, 0, 0, 0};
            case 5: return new int[]{2, 1, 0, 0, 0};
            case 6: return new int[]{2, 0, 0, 1, 0};
            case 7: return new int[]{2, 1, 0, 1, 0};
            case 24: return new int[]{2, 0, 0, 1, 1};
            case 25: return new int[]{2, 1, 0, 1, 1};
            case 8: return new int[]{2, 0, 1, 0, 0};
            case 9: return new int[]{2, 0, 1, 0, 1};
            case 21: return new int[]{2, 0, 1, 1, 1};
            case 27: return new int[]{3, 0, 0, 0, 0};
            case 30: return new int[]{3, 0, 0, 1, 0};
            case 10: return new int[]{4, 0, 0, 0, 0};
            case 11: return new int[]{4, 1, 0, 0, 0};
            case 12: return new int[]{4, 0, 0, 1, 0};
            case 13: return new int[]{4, 1, 0, 1, 0};
            case 14: return new int[]{4, 0, 1, 0, 0};
            case 15: return new int[]{4, 0, 1, 1, 0};
            default: throw new IllegalArgumentException("data type not supported: " + dataType);
        }
    }

    /**
     * Reads the value through j2mod: a Boolean for coils and discrete inputs, a Number for registers.
     */
    public Object read(AbstractModbusMaster master) throws ModbusException {
        switch (range) {
            case 1:
                return master.readCoils(slaveId, offset, 1).getBit(0);
            case 2:
                return master.readInputDiscretes(slaveId, offset, 1).getBit(0);
            case 3:
                return decode(dataType, master.readMultipleRegisters(slaveId, offset, layout(dataType)[0]));
            default:
                return decode(dataType, master.readInputRegisters(slaveId, offset, layout(dataType)[0]));
        }
    }

    static Number decode(int dataType, InputRegister[] registers) {
        int[] layout = layout(dataType);
        int count = layout[0];
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            int value = registers[layout[4] == 1 ? count - 1 - i : i].getValue();
            bytes[2 * i + layout[3]] = (byte) (value >> 8);
            bytes[2 * i + 1 - layout[3]] = (byte) value;
        }
        long bits = 0;
        for (byte b : bytes) {
            bits = (bits << 8) | (b & 0xFF);
        }
        if (layout[2] == 1) {
            return count == 2 ? (Number) Float.intBitsToFloat((int) bits) : (Number) Double.longBitsToDouble(bits);
        }
        if (layout[1] == 1) {
            // sign-extend from the value's width
            bits = (bits << (64 - 16 * count)) >> (64 - 16 * count);
        }
        if (count == 1 || (count == 2 && layout[1] == 1)) {
            return (int) bits;
        }
        return bits;
    }
}
