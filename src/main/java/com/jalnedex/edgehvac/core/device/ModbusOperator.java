/*
 * Builds Modbus write requests and batch-read plans from property metadata, and leaves the slave
 * id to subclasses through getSlaveId. Each property's expands supply the function code and
 * register address. Register reads also need the register count, read type, sign and byte/word
 * swap flags. getModbusRequestWithProperty turns one value into a single write request for the
 * standard write function codes 5, 6, 15 and 16. getBatchReadWithProperties folds every property
 * into one BatchRead keyed by property id, choosing a numeric data type code for holding and input
 * registers.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.BatchRead;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.exception.IllegalFunctionException;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.exception.ModbusTransportException;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.locator.BaseLocator;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg.ModbusRequest;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg.WriteCoilRequest;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg.WriteCoilsRequest;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg.WriteRegisterRequest;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg.WriteRegistersRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ModbusOperator implements IOOperator{
    private static final Logger LOG = LoggerFactory.getLogger(ModbusOperator.class);
    Map<String, Object> resultsMap = new HashMap<>();

    private Map<String, Object> expands;

    /**
     * Slave id placed in every request and locator built here.
     */
    public abstract Integer getSlaveId();

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public void setExpands(Map<String, Object> data) {
        this.expands = data;
    }

    /**
     * The function code comes from the WRITEFLAG expand and the address from REGISTERADDRESS; both
     * are cast to Integer, so they must be stored as integers.
     */
    public ModbusRequest getModbusRequestWithProperty(PropertyMetadata property, Object value) throws ModbusTransportException {
        Integer functionCode = (Integer) property.getExpands().get(ExpandType.WRITEFLAG.getName());
        Integer address = (Integer) property.getExpands().get(ExpandType.REGISTERADDRESS.getName());
        ModbusRequest request;
        // A boolean value is replaced by the type's true or false string parsed as an int, e.g. a
        // true value of "1" becomes 1, which the cases below convert again.
        if (property.getMetaDataType() instanceof BooleanType){
            BooleanType dataType = (BooleanType) property.getMetaDataType();
            String content = (Boolean) value
                    ? dataType.getTrueValue() : dataType.getFalseValue();
            value = Integer.parseInt(content);
        }

        switch (functionCode){
            // Code 5 writes one coil, with the value converted to Boolean through BooleanType.
            case 5:{
                Boolean convert = new BooleanType().convert(null, null, value);
                request = new WriteCoilRequest(getSlaveId(), address, convert);
                break;
            }
            // Code 6 writes one register, with the value converted by IntType.
            case 6:{
                Integer convert = new IntType().convert(null, null, value);
                request = new WriteRegisterRequest(getSlaveId(), address, convert);
                break;
            }
            // Codes 15 and 16 take the value as it is, so it must already be a boolean[] or a
            // short[] respectively.
            case 15:{
                request = new WriteCoilsRequest(getSlaveId(), address, (boolean[]) value);
                break;
            }
            case 16:{
                request = new WriteRegistersRequest(getSlaveId(), address, (short[]) value);
                break;
            }
            // Any other code is rejected with IllegalFunctionException, which carries the code and
            // the slave id.
            default:{
                throw new IllegalFunctionException((byte)(int)functionCode, getSlaveId());
            }
        }
        return request;
    }

    public BatchRead<String> getBatchReadWithProperties(List<PropertyMetadata> properties){
        BatchRead<String> batchRead = new BatchRead<>();
        properties.forEach((property -> {
            Integer address = (Integer) property.getExpands().get(ExpandType.REGISTERADDRESS.getName());
            // Default data type code, kept for coil and input-status reads and when the register
            // count is unsupported.
            int dataType = 2;
            // A missing READFLAG becomes 0, which matches no case in the final switch, so the
            // property is logged and gets no locator.
            Integer functionCode = property.getExpands().get(ExpandType.READFLAG.getName()) == null
                    ? 0 : (Integer) property.getExpands().get(ExpandType.READFLAG.getName());
            if (functionCode == 3 || functionCode == 4){
                Integer registerCount = (Integer) property.getExpands().get(ExpandType.REGISTERNUMBER.getName());
                // Signedness comes from the SYMBOL expand when set, otherwise from the type's
                // minimum: an IntType with min "-40" is signed, one with min "0" is not.
                boolean symbol = false;
                Object readTypeO = property.getExpands().get(ExpandType.READTYPE.getName());
                Object symbolO = property.getExpands().get(ExpandType.SYMBOL.getName());
                // READTYPE, when present, overrides the metadata type's name in deciding whether
                // two or four registers are read as float.
                String readTypeS = readTypeO == null ? property.getMetaDataType().getType() : (String) readTypeO;
                if (symbolO != null){
                    symbol = (boolean) symbolO;
                }else {
                    if (property.getMetaDataType() instanceof IntType){
                        symbol = Integer.parseInt(((IntType)property.getMetaDataType()).getMin()) < 0;
                    }
                    if (property.getMetaDataType() instanceof FloatType){
                        symbol = Float.parseFloat(((FloatType)property.getMetaDataType()).getMin()) < 0;
                    }
                }

                // map register count, byte/word order and sign to the modbus data type code
                switch (registerCount){
                    case 1:{
                        // One register: SWAPBYTE picks 22/23 over 2/3, and a signed value takes
                        // the odd code of each pair. SWAPBYTE and SWAPORDER are unboxed directly,
                        // so each must be present wherever a branch reads it.
                        if ((Boolean) property.getExpands().get(ExpandType.SWAPBYTE.getName())){
                            dataType = symbol ? 23 : 22;
                        }else {
                            dataType = symbol ? 3 : 2;
                        }

                        break;
                    }
                    case 2:{
                        // Two registers as float: SWAPORDER with SWAPBYTE gives 21, SWAPORDER
                        // alone 9, and without SWAPORDER 8; e.g. swapOrder true and swapByte false
                        // gives 9.
                        if (readTypeS.equals("float")){
                            if ((Boolean) property.getExpands().get(ExpandType.SWAPORDER.getName())){
                                dataType = (Boolean) property.getExpands().get(ExpandType.SWAPBYTE.getName())
                                        ? 21 : 9;
                            }else {
                                dataType = 8;
                            }
                        }else {
                            // Two integer registers: without SWAPBYTE the code is 4 whatever the
                            // sign; with it, SWAPORDER selects 24/25 or else 6/7, and a signed
                            // value takes the higher of each pair.
                            if ((Boolean) property.getExpands().get(ExpandType.SWAPBYTE.getName())){
                                dataType = (Boolean) property.getExpands().get(ExpandType.SWAPORDER.getName())
                                        ? 24 : 6;
                                if (dataType == 24){
                                    dataType = symbol ? 25 : 24;
                                }else {
                                    dataType = symbol ? 7 : 6;
                                }
                            }else {
                                dataType = 4;
                            }
                        }
                        break;
                    }
                    case 3:{
                        // Three registers ignore sign and read type; only SWAPBYTE matters.
                        dataType = (Boolean) property.getExpands().get(ExpandType.SWAPBYTE.getName()) ? 30 : 27;
                        break;
                    }
                    case 4:{
                        // Four registers: a float gives 14 or 15 by SWAPBYTE; integers give 10/11,
                        // or 12/13 with SWAPBYTE, the higher for signed.
                        if (readTypeS.equals("float")){
                            if ((Boolean) property.getExpands().get(ExpandType.SWAPBYTE.getName())){
                                dataType = 15;
                            }else {
                                dataType = 14;
                            }
                        }else {
                            if ((Boolean) property.getExpands().get(ExpandType.SWAPBYTE.getName())){
                                dataType = symbol ? 13 : 12;
                            }else {
                                dataType = symbol ? 11 : 10;
                            }
                        }
                        break;
                    }
                    default:{
                        LOG.error("batchRead failed, registerCount not support! ->" + registerCount);
                        break;
                    }
                }
            }
            // Codes 1 and 2 read coils and discrete inputs with no data type; codes 3 and 4 read
            // holding and input registers with the code chosen above.
            switch (functionCode){
                case 1:{
                    batchRead.addLocator(property.getId(), BaseLocator.coilStatus(getSlaveId(), address));
                    break;
                }
                case 2:{
                    batchRead.addLocator(property.getId(), BaseLocator.inputStatus(getSlaveId(), address));
                    break;
                }
                case 3:{
                    batchRead.addLocator(property.getId(), BaseLocator.holdingRegister(getSlaveId(), address, dataType));
                    break;
                }
                case 4:{
                    batchRead.addLocator(property.getId(), BaseLocator.inputRegister(getSlaveId(), address, dataType));
                    break;
                }
                default:{
                    LOG.error("batch read error, functionCode->" + property.getExpands().get(ExpandType.READFLAG.getName()));
                    break;
                }
            }
        }));
        return batchRead;
    }
}
