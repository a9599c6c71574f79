/*
 * Property report from a device. Factories fill the message id, device id and timestamp,
 * addProperty builds the name-to-value map, and the type tag is properties_report; the message
 * also inherits the edge id and return fields.
 */
package com.jalnedex.edgehvac.core.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 设备数据：上报设备属性
 */
@Data
public class ReportPropertyMessage extends DeviceMessageReply implements Jsonable {

    private Map<String, Object> properties = new HashMap<>();

    /**
     * The timestamp is the current epoch milliseconds rendered as a string.
     */
    public static ReportPropertyMessage of(String messageId, String deviceId) {
        ReportPropertyMessage message = new ReportPropertyMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return message;
    }

    /**
     * Stores the given timestamp without parsing or validating it.
     */
    public static ReportPropertyMessage of(String messageId, String deviceId, String timestamp) {
        ReportPropertyMessage message = new ReportPropertyMessage();
        message.setMessageId(messageId);
        message.setDeviceId(deviceId);
        message.setTimestamp(timestamp);
        return message;
    }

    /**
     * Later calls with the same name overwrite earlier values; returns this so calls chain.
     */
    public ReportPropertyMessage addProperty(String name, Object value) {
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
        return MessageType.properties_report;
    }

}
