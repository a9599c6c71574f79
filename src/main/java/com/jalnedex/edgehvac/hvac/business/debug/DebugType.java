/*
 * Lists three remote-debug message kinds, each carrying its wire text.
 */
package com.jalnedex.edgehvac.hvac.business.debug;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.beans.ConstructorProperties;

/**
 * 远程调试消息类型，name 为消息中 debugType 的值
 */
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"name"})))
public enum DebugType {
    ADDDEVICES("addDevices"),
    DELETEDEVICES("deleteDevices"),
    UPDATEDEVICE("updateDevice");

    // Read through the Lombok getter getName().
    String name;
}
