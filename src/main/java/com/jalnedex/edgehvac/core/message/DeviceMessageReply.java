/*
 * Abstract base that adds an edge id, a return code and a return message to device messages.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.Data;

/**
 * 设备数据：设备回复数据
 */
@Data
public abstract class DeviceMessageReply extends DeviceMessage {

    private String edgeId;
    /**
     * 返回代码
     */
    private Integer retCode;
    /**
     * 返回信息
     */
    private String retMsg;

}
