/*
 * Business message reply that adds a return code and text to the inherited reply fields.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

/**
 * @Field: 业务消息回复
 */
@Data
public class BusinessMessageReply extends BaseMessageReply {
    private Integer retCode;
    private String retMsg;

    /**
     * Fills device id, message id and timestamp through inherited setters and assigns the code and
     * text directly; any argument may be null.
     */
    public static BusinessMessageReply of(String deviceId, String messageId, String timestamp, Integer retCode, String retMsg) {
        BusinessMessageReply message = new BusinessMessageReply();
        message.setDeviceId(deviceId);
        message.setMessageId(messageId);
        message.setTimestamp(timestamp);
        message.retCode = retCode;
        message.retMsg = retMsg;
        return message;
    }
}
