package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

/**
 * @Field: 系统阶段事件上报消息
 */
@Data
public class SystemStageMessage extends BaseMessage {
    private String name;
    private String type;
    private String subType;
    private Integer retCode;
    private String retMsg;

    /**
     * name is the program, type and subType the phase and step (RLEventType), plus the result code
     * and text. The message id is empty and the timestamp is taken now.
     */
    public static SystemStageMessage of(String name, String type, String subType, Integer retCode, String retMsg) {
        SystemStageMessage message = new SystemStageMessage();
        message.setMessageId("");
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        message.name = name;
        message.type = type;
        message.subType = subType;
        message.retCode = retCode;
        message.retMsg = retMsg;
        return message;
    }
}
