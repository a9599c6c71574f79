package com.jalnedex.edgehvac.core.message;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 传输协议类型: the ids are upper case, since DeviceMetadata upper-cases the model's type before
 * comparing.
 */
@AllArgsConstructor
@Getter
public enum DefaultTransport {
    MODBUS_RTU("MODBUS_RTU"),
    MODBUS_TCP("MODBUS_TCP"),
    MI_PY_UDP("MI_PY_UDP"),
    TUYA_HTTP("TUYA_HTTP"),
    TESLA_HTTP("TESLA_HTTP"),
    UDP("UDP");

    String id;
}
