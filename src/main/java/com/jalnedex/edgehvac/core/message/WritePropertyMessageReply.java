/*
 * Builds the reply to a property-write request. Each `of` factory sets message id, device id and a
 * timestamp, either the current epoch milliseconds as a string or one the caller gives.
 * `addProperty` then fills the written values through chained calls. JSON conversion goes through
 * the `Jsonable` defaults, and the message type is always `properties_write_reply`.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * 属性写入回复
 **/
@Data
public class WritePropertyMessageReply extends DeviceMessageReply implements Jsonable {
    /**
     * Maps each property id to the value written for it. The map starts empty and is never null
     * unless a setter replaces it.
     */
    private Map<String, Object> properties = new HashMap<>();

    public static WritePropertyMessageReply of(String messageId, String deviceId) {
        WritePropertyMessageReply message = new WritePropertyMessageReply();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }
    public static WritePropertyMessageReply of(String messageId, String deviceId,String timestamp) {
        WritePropertyMessageReply message = new WritePropertyMessageReply();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(timestamp);
        return message;
    }

    public static WritePropertyMessageReply of(JsonNode json) {
        return null;
    }

    /**
     * Returns this reply so calls can chain. Writing the same property twice keeps only the later
     * value.
     */
    public WritePropertyMessageReply addProperty(String property, Object value) {
        this.properties.put(property, value);
        return this;
    }

    @Override
    public <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return Jsonable.super.fromJson(jsonStr, type);
    }

    @Override
    public <T> String toJson(T type) throws JsonProcessingException {
        // The `Jsonable` default serializes this reply itself, not the argument.
        return Jsonable.super.toJson(type);
    }

    @Override
    public MessageType getMessageType() {
        return MessageType.properties_write_reply;
    }

}
