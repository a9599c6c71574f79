/*
 * Device online message, built the same way as OfflineMessage. Static factories set the inherited
 * message id, device id and timestamp, the JSON methods hand off to Jsonable's defaults, and the
 * type is always online.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.Data;

@Data
public class OnlineMessage extends DeviceMessage implements Jsonable {
    /**
     * 返回代码
     */
    private Integer retCode;
    /**
     * 返回信息
     */
    private String retMsg;
    /**
     * 上线时间
     */
    private String onlineAt;

    /**
     * Uses the current epoch milliseconds, as a string, for the timestamp; onlineAt is a separate
     * field and is left null.
     */
    public static OnlineMessage of(String messageId, String deviceId) {
        OnlineMessage message = new OnlineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    /**
     * Takes the timestamp as passed, without any checks.
     */
    public static OnlineMessage of(String messageId, String deviceId, String timestamp) {
        OnlineMessage message = new OnlineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(timestamp);
        return message;
    }

    @Override
    public <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return Jsonable.super.fromJson(jsonStr, type);
    }

    @Override
    public <T> String toJson(T type) throws JsonProcessingException {
        return Jsonable.super.toJson(type);
    }

    /**
     * Returns the online tag regardless of state.
     */
    @Override
    public MessageType getMessageType() {
        return MessageType.online;
    }
}
