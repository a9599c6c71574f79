/*
 * Reads and writes Modbus RTU device points over a serial port, opening a fresh master for every
 * batchRead or control call and destroying it before the call returns. The private constructor,
 * reached through create, fills a ModbusRtuConfig from the protocol's expands and from the edge's
 * commPortId. batchRead and control later take the port name, baud rate, data bits, stop bits and
 * parity from that config. batchRead either splits the properties into the register groups listed
 * under the operator's "batchread" expand or reads them all in one batch, collecting values into
 * the inherited resultsMap keyed by property id.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.config.ModbusRtuConfig;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.server.modbus.MModbusUtil;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.BatchRead;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.BatchResults;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.ModbusMaster;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg.ModbusRequest;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* @Describe:modbus rtu操作类
*/
@Data
@EqualsAndHashCode(callSuper = true)
public class ModbusRtuOperator extends ModbusOperator{
    private final static Logger LOG = LoggerFactory.getLogger(ModbusRtuOperator.class);

    /**
     * Filled once in the constructor; every later connection takes its serial settings from here.
     */
    private ModbusRtuConfig deviceConfig;

    /**
     * Scratch list of per-group batch requests, cleared and rebuilt at the start of each
     * batchRead.
     */
    private final List<BatchRead<String>> batchReadArr = new ArrayList<>();

	/**
	 * 构造函数
	 * @param protocol
	 */
    private ModbusRtuOperator(ModbusRtuProtocol protocol){
        this.deviceConfig = new ModbusRtuConfig();
        Map<String, Object> expands = protocol.getExpands();
        Class<ModbusRtuConfig> configClass = ModbusRtuConfig.class;
        // Copies each field declared on ModbusRtuConfig from the expand entry with the same name,
        // so a key that is missing from the expands leaves that field null; an access failure is
        // logged and the loop goes on to the next field.
        Field[] declaredFields = configClass.getDeclaredFields();
        for (Field f:declaredFields){
            try {
                f.setAccessible(true);
                f.set(this.deviceConfig, expands.get(f.getName()));
            } catch (IllegalAccessException e) {
                LOG.error("create rtu operator exception->", e);
            }
        }
        // Runs after the reflective copy so the edge-wide commPortId replaces any commPortId that
        // came from the protocol expands.
        this.deviceConfig.setCommPortId(ReallinksEventBus.getProductInfo().getEdge().getExpands().get("commPortId").toString());
    }

	/**
	 * modbusrtu对象构造工厂方法
	 * @param protocol
	 * @return
	 */
    public static ModbusRtuOperator create(ModbusRtuProtocol protocol){
        return new ModbusRtuOperator(protocol);
    }

	/**
	 * 打开设备实现
	 */
    @Override
    public void openDevice() {
        super.openDevice();
    }

	/**
	 * 关闭设备实现
	 *
	 */
    @Override
    public void closeDevice() {
        super.closeDevice();
    }

	/**
	 * 批量读实现
	 * @param properties
	 * @return
	 * @throws Exception
	 */
    @Override
    public Object batchRead(Device device,List<PropertyMetadata> properties) throws Exception {
        ModbusMaster master = null;
        // Clearing both collections first keeps values from a previous call from carrying over;
        // the map returned at the end is the same object on every call.
        this.resultsMap.clear();
        this.batchReadArr.clear();
        try {
            // The port name is commPortId with the channel appended, e.g. commPortId "/dev/ttyS"
            // and channel 1 give "/dev/ttyS1".
            master = MModbusUtil.createRtuMaster(this.deviceConfig.getCommPortId()+this.deviceConfig.getChannel(), this.deviceConfig.getBaudRate(), this.deviceConfig.getDataBits(), this.deviceConfig.getStopBits(), this.deviceConfig.getParity());
            if (this.getExpands() != null && this.getExpands().get("batchread") != null){
                List<Map<String, Object>> batchread = (List<Map<String, Object>>) this.getExpands().get("batchread");
                // Each group may set a min/max pair for any of four kinds; a pair whose min is
                // null is skipped for that group.
                batchread.forEach(group -> {
                    Integer doMin = (Integer)group.get("DOMin");
                    Integer doMax = (Integer)group.get("DOMax");
                    Integer aoMin = (Integer)group.get("AOMin");
                    Integer aoMax= (Integer)group.get("AOMax");
                    Integer diMin = (Integer)group.get("DIMin");
                    Integer diMax = (Integer)group.get("DIMax");
                    Integer aiMin = (Integer)group.get("AIMin");
                    Integer aiMax = (Integer)group.get("AIMax");
                    List<PropertyMetadata> collects = properties.stream().filter(propertyMetadata -> {
                        // Properties without a read flag are left out of grouped reads.
                        if (propertyMetadata.getExpands().get(ExpandType.READFLAG.getName()) == null) return false;
                        Integer readFlag = (Integer)propertyMetadata.getExpands().get(ExpandType.READFLAG.getName());
                        Integer registerAddress = (Integer)propertyMetadata.getExpands().get(ExpandType.REGISTERADDRESS.getName());
                        // Flag 1 pairs with DOMin/DOMax, 2 with DI, 3 with AO and 4 with AI; e.g.
                        // with DOMin 0 and DOMax 10, a property with flag 1 and address 5 is kept
                        // if rangeInDefined accepts 5 for 0..10, while a flag-3 property is
                        // dropped because AOMin is null.
                        if (doMin != null && 1 == readFlag && CommonUtils.rangeInDefined(registerAddress, doMin, doMax)){
                            return true;
                        }else if(aoMin != null && 3 == readFlag && CommonUtils.rangeInDefined(registerAddress, aoMin, aoMax)){
                            return true;
                        }else if(diMin != null && 2 == readFlag && CommonUtils.rangeInDefined(registerAddress, diMin, diMax)){
                            return true;
                        }else if(aiMin != null && 4 == readFlag && CommonUtils.rangeInDefined(registerAddress, aiMin, aiMax)){
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
                    // 获取读batchRead
                    BatchRead<String> batchRead = this.getBatchReadWithProperties(collects);
                    this.batchReadArr.add(batchRead);
                });

                // Groups are read one after another on the same master; a property matched by
                // several groups keeps the value from the last one, and only non-null values are
                // stored.
                for (BatchRead<String> batchRead:this.batchReadArr){
                    BatchResults<String> results = MModbusUtil.batchRead(master, batchRead);
                    properties.stream().filter(propertyMetadata -> results.getValue(propertyMetadata.getId()) != null).forEach(propertyMetadata -> {
                        this.resultsMap.put(propertyMetadata.getId(), results.getValue(propertyMetadata.getId()));
                    });
                }
            }else{
                // Without a batchread expand all properties go into one request and every id is
                // stored, even where its result is null.
                BatchRead<String> batchRead = this.getBatchReadWithProperties(properties);
                BatchResults<String> results = MModbusUtil.batchRead(master, batchRead);
                properties.forEach(propertyMetadata -> {
                    this.resultsMap.put(propertyMetadata.getId(), results.getValue(propertyMetadata.getId()));
                });
            }
            // Destroying the master on success means no serial connection outlives the call.
            master.destroy();
        } catch (Exception e) {
            // A non-null master means the failure came after connecting, so the master is
            // destroyed and the original exception rethrown; if the master could not be created, a
            // ConnectException is thrown in place of the cause.
            if (null != master)
            {
                master.destroy();
                throw e;
            }
            else
            {
                throw new ConnectException("device disconnect");
            }
        }
        return this.resultsMap;
    }

	/**
	 * 下控实现
	 * @param property
	 * @param value
	 * @throws Exception
	 */
    @Override
    public void control(Device device,PropertyMetadata property, Object value) throws Exception {
        ModbusMaster master = null;
        try {
            master = MModbusUtil.createRtuMaster(this.deviceConfig.getCommPortId()+this.deviceConfig.getChannel(), this.deviceConfig.getBaudRate(), this.deviceConfig.getDataBits(), this.deviceConfig.getStopBits(), this.deviceConfig.getParity());
            // Building the request from the property and value is done by the inherited
            // getModbusRequestWithProperty; the master is destroyed on success and on failure just
            // as in batchRead.
            ModbusRequest request = this.getModbusRequestWithProperty(property, value);
            master.send(request);
            master.destroy();
        } catch (Exception e) {
            if (null != master){
                master.destroy();
                throw e;
            }
            else{
                throw new ConnectException("device disconnect");
            }
        }
    }

	/**
	 * 获取slaveid
	 * @return
	 */
    @Override
    public Integer getSlaveId() {
        // Returns whatever slave id the constructor's reflective copy put into the config.
        return this.deviceConfig.getSlaveId();
    }
}
