package com.jalnedex.edgehvac.core.message;

import lombok.Data;

/**
 * 设备消息: the fields every device message carries; the timestamp is epoch milliseconds as text.
 */
@Data
public abstract class DeviceMessage {

    private String messageId;

    private String deviceId;

    private String timestamp;

    public abstract MessageType getMessageType();
}
