/*
 * Reads and writes Modbus TCP device points, connecting to the configured host and port anew for
 * every batchRead or control call and destroying the master before the call returns. The private
 * constructor, reached through create, fills a ModbusTcpConfig from the protocol's expands.
 * batchRead either splits the properties into the register groups listed under the operator's
 * "batchread" expand or reads them all in one request, filling the inherited resultsMap keyed by
 * property id.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.config.ModbusTcpConfig;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.server.modbus.MModbusUtil;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.BatchRead;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.BatchResults;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.ModbusMaster;
import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.msg.ModbusRequest;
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
* @Describe:modbus tcp操作类
*/
@Data
@EqualsAndHashCode(callSuper = true)
public class ModbusTcpOperator extends ModbusOperator{
    private final static Logger LOG = LoggerFactory.getLogger(ModbusTcpOperator.class);
    /**
     * Set once in the constructor; host, port and slave id are taken from it on each call.
     */
    private ModbusTcpConfig deviceConfig;

    /**
     * Per-group batch requests, cleared and rebuilt at the start of each batchRead.
     */
    private final List<BatchRead<String>> batchReadArr = new ArrayList<>();

	/**
	 * 构造函数
	 * @param protocol
	 */
    private ModbusTcpOperator(ModbusTcpProtocol protocol){
        this.deviceConfig = new ModbusTcpConfig();
        Map<String, Object> expands = protocol.getExpands();
        Class<ModbusTcpConfig> configClass = ModbusTcpConfig.class;
        // Each declared config field takes the expand value stored under its own name; a key that
        // is missing sets that field to null, and an access failure is logged and skipped.
        Field[] declaredFields = configClass.getDeclaredFields();
        for (Field f:declaredFields){
            try {
                f.setAccessible(true);
                f.set(this.deviceConfig, expands.get(f.getName()));
            } catch (IllegalAccessException e) {
                LOG.error("create tcp operator exception->", e);
            }
        }
    }

	/**
	 * modbustcp工厂构造方法
	 * @param protocol
	 * @return
	 */
    public static ModbusTcpOperator create(ModbusTcpProtocol protocol){
        return new ModbusTcpOperator(protocol);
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
    public Object batchRead(Device device, List<PropertyMetadata> properties) throws Exception {
        ModbusMaster master = null;
        // Both collections are cleared first so nothing from an earlier read is returned; the
        // returned map is the same object on every call.
        this.resultsMap.clear();
        this.batchReadArr.clear();
        try {
            master = MModbusUtil.createTcpMaster(this.deviceConfig.getHost(), this.deviceConfig.getPort());
            if (this.getExpands() != null && this.getExpands().get("batchread") != null){
                List<Map<String, Object>> batchread = (List<Map<String, Object>>) this.getExpands().get("batchread");
                // A group may give min/max bounds for any of the four kinds; bounds whose min is
                // null take no part in that group's match.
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
                        // Properties without a read flag never enter a grouped read.
                        if (propertyMetadata.getExpands().get(ExpandType.READFLAG.getName()) == null) return false;
                        Integer readFlag = (Integer)propertyMetadata.getExpands().get(ExpandType.READFLAG.getName());
                        Integer registerAddress = (Integer)propertyMetadata.getExpands().get(ExpandType.REGISTERADDRESS.getName());
                        // Flag 1 is checked against DOMin/DOMax, 2 against DI, 3 against AO and 4
                        // against AI; e.g. a group with only AIMin 100 and AIMax 120 keeps a
                        // flag-4 property at address 110 if rangeInDefined accepts it, and drops
                        // every other flag.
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

                // Each group is a separate request on the same connection; only non-null values
                // are stored, and when groups overlap the later group's value wins.
                for (BatchRead<String> batchRead:this.batchReadArr){
                    BatchResults<String> results = MModbusUtil.batchRead(master, batchRead);
                    properties.stream().filter(propertyMetadata -> results.getValue(propertyMetadata.getId()) != null).forEach(propertyMetadata -> {
                        this.resultsMap.put(propertyMetadata.getId(), results.getValue(propertyMetadata.getId()));
                    });
                }
            }else{
                // Without a batchread expand every property is read in one request and every id is
                // stored, including ones whose result is null.
                BatchRead<String> batchRead = this.getBatchReadWithProperties(properties);
                BatchResults<String> results = MModbusUtil.batchRead(master, batchRead);
                properties.forEach(propertyMetadata -> {
                    this.resultsMap.put(propertyMetadata.getId(), results.getValue(propertyMetadata.getId()));
                });
            }
            // Destroying the master here means no TCP connection is kept between calls.
            master.destroy();
        } catch (Exception e) {
            // If the master was created, the failure is rethrown after destroying it; if creating
            // the master itself failed, a ConnectException replaces the original exception.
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
            master = MModbusUtil.createTcpMaster(this.deviceConfig.getHost(), this.deviceConfig.getPort());
            // The request is built by the inherited getModbusRequestWithProperty and sent on a
            // connection opened only for this write.
            ModbusRequest request = this.getModbusRequestWithProperty(property, value);
            master.send(request);
            master.destroy();
        } catch (Exception e) {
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
    }

	/**
	 * 获取slaveid
	 * @return
	 */
    @Override
    public Integer getSlaveId() {
        // Returns the slave id that the constructor's reflective copy put into the config.
        return this.deviceConfig.getSlaveId();
    }
}
