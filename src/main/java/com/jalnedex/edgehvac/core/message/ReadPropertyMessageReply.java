/*
 * Reply to a property read. It carries the inherited edge id, return code and return message, plus
 * a name-to-value map that addProperty fills after a factory has set the ids and timestamp.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备数据：读取设备属性回复
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class ReadPropertyMessageReply extends DeviceMessageReply implements Jsonable {

    /**
     * HashMap, so entry order is not kept; the Lombok of(Map) swaps in the caller's map instead.
     */
    private Map<String, Object> properties = new HashMap<>();

    public static ReadPropertyMessageReply of(String messageId, String deviceId) {
        ReadPropertyMessageReply message = new ReadPropertyMessageReply();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    public static ReadPropertyMessageReply of(String messageId, String deviceId, String timestamp) {
        ReadPropertyMessageReply message = new ReadPropertyMessageReply();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(timestamp);
        return message;
    }

    /**
     * Puts the value under the name, replacing any earlier value for that name, and returns this
     * for chaining; adding a name twice keeps only the second value.
     */
    public ReadPropertyMessageReply addProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    @Override
    public <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return Jsonable.super.fromJson(jsonStr, type);
    }

    @Override
    public <T> String toJson(T type) throws JsonProcessingException {
        return Jsonable.super.toJson(type);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.properties_read_reply;
    }
}
