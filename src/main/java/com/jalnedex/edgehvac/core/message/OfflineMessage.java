/*
 * Device offline message. The static factories fill the inherited message id, device id and
 * timestamp, the JSON methods pass straight to Jsonable's default implementations, and the type
 * tag is fixed to offline.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class OfflineMessage extends DeviceMessage implements Jsonable {
    /**
     * 返回代码
     */
    private Integer retCode;
    /**
     * 返回信息
     */
    private String retMsg;
    /**
     * 下线时间
     */
    private String offlineAt;

    /**
     * Stamps the message with the current epoch milliseconds as a decimal string; retCode, retMsg
     * and offlineAt stay null until set.
     */
    public static OfflineMessage of(String messageId, String deviceId) {
        OfflineMessage message = new OfflineMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    /**
     * Same as the two-argument form, but stores the caller's timestamp exactly as given.
     */
    public static OfflineMessage of(String messageId, String deviceId, String timestamp) {
        OfflineMessage message = new OfflineMessage();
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
     * Fixed tag, unaffected by any field value.
     */
    @Override
    public MessageType getMessageType() {
        return MessageType.offline;
    }
}
