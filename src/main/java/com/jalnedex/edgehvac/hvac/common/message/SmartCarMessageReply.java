package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

/**
 * @Field: 智能车辆消息回复
 */
@Data
public class SmartCarMessageReply extends BaseMessageReply {
    private Integer retCode;
    private String retMsg;
    private String type;
    private String subType;

    /**
     * Echoes message id, type and subType of the car message, plus the result code and text.
     */
    public static SmartCarMessageReply of(String messageId, String timestamp, Integer retCode, String retMsg, String type, String subType) {
        SmartCarMessageReply message = new SmartCarMessageReply();
        message.setMessageId(messageId);
        message.setTimestamp(timestamp);
        message.retCode = retCode;
        message.retMsg = retMsg;
        message.type = type;
        message.subType = subType;
        return message;
    }
}
