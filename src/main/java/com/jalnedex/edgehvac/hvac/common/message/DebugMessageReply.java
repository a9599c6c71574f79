/*
 * Remote debug reply with the same return code and text fields as the business reply.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

/**
 * @Field: 远程调试消息回复
 */
@Data
public class DebugMessageReply extends BaseMessageReply {
    private Integer retCode;
    private String retMsg;

    /**
     * Inherited setters take the id and timestamp fields, and the code and text are set directly.
     */
    public static DebugMessageReply of(String deviceId, String messageId, String timestamp, Integer retCode, String retMsg) {
        DebugMessageReply message = new DebugMessageReply();
        message.setDeviceId(deviceId);
        message.setMessageId(messageId);
        message.setTimestamp(timestamp);
        message.retCode = retCode;
        message.retMsg = retMsg;
        return message;
    }
}
