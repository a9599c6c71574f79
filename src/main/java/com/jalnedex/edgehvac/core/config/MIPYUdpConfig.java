package com.jalnedex.edgehvac.core.config;

import lombok.Data;

/**
 * Filled by MIPYUdpOperator from the protocol expands of the same names.
 */
@Data
public class MIPYUdpConfig extends DeviceConfig {
    private String ip;
    private String token;
    private String deviceId;
    private String sid;
}
