/*
 * Request to read named properties from a device. A factory sets the ids and timestamp,
 * addProperty collects the names to read, and getMessageType tags the message properties_read.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class ReadPropertyMessage extends DeviceMessage implements Jsonable {

    /**
     * Starts empty for the no-argument constructor and both factories; the Lombok of(List)
     * replaces it with the caller's list.
     */
    private List<String> properties = new ArrayList<>();

    public static ReadPropertyMessage of(String messageId, String deviceId) {
        ReadPropertyMessage message = new ReadPropertyMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    public static ReadPropertyMessage of(String messageId, String deviceId, String timestamp) {
        ReadPropertyMessage message = new ReadPropertyMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(timestamp);
        return message;
    }


    /**
     * Appends to the current list and returns this for chaining, so a duplicate name is stored
     * twice; a list passed to of(List) must accept add.
     */
    public ReadPropertyMessage addProperty(String name) {
        properties.add(name);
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
        return MessageType.properties_read;
    }
}
