package com.jalnedex.edgehvac.core.config;

import lombok.Data;

/**
 * Filled by ModbusTcpOperator from the protocol expands of the same names.
 */
@Data
public class ModbusTcpConfig extends DeviceConfig {
    private String host;
    private Integer port;
    private Integer slaveId;
}
