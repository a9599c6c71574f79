/*
 * Serial Modbus RTU device settings that extend DeviceConfig, with Lombok @Data generating
 * accessors and getType returning String.valueOf of DefaultTransport.MODBUS_RTU.
 */
package com.jalnedex.edgehvac.core.config;

import com.jalnedex.edgehvac.core.message.DefaultTransport;

import lombok.Data;

@Data
public class ModbusRtuConfig extends DeviceConfig {
    private String commPortId;
    private Integer baudRate;
    private Integer dataBits;
    private Integer stopBits;
    private Integer parity;
    private Integer slaveId;
    private Integer channel;

    String getType() {
        return String.valueOf(DefaultTransport.MODBUS_RTU);
    }
}
