package com.jalnedex.edgehvac.core.config;

import lombok.Data;

/**
 * Filled by TeslaHttpOperator from the protocol expands of the same names.
 */
@Data
public class TeslaHttpConfig extends DeviceConfig {
    private String token;
    private String carId;
}
