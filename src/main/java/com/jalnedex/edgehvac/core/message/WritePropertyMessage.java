/*
 * Request to set device properties. A factory sets the ids and timestamp, addProperty accumulates
 * the name-to-value pairs to write, and the type tag is properties_write.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class WritePropertyMessage extends DeviceMessage implements Jsonable {

    /**
     * Initialised empty so addProperty works after the factories or the no-argument constructor;
     * the Lombok of(Map) keeps whatever map it is given instead.
     */
    private Map<String, Object> properties = new HashMap<>();

    public static WritePropertyMessage of(String messageId, String deviceId) {
        WritePropertyMessage message = new WritePropertyMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    public static WritePropertyMessage of(String messageId, String deviceId, String timestamp) {
        WritePropertyMessage message = new WritePropertyMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(timestamp);
        return message;
    }


    /**
     * Put semantics: writing the same name twice keeps the last value; returns this, so of(id,
     * dev).addProperty(a, 1).addProperty(b, 2) builds a two-entry map.
     */
    public WritePropertyMessage addProperty(String name, Object value) {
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
        return MessageType.properties_write;
    }
}
