/*
 * Turns JSON command text into device commands posted on the event bus. Write and read messages
 * carry deviceId, messageId and properties. The device is looked up in the given map, and property
 * ids are resolved against its metadata, with unknown ids skipped. Function messages are parsed by
 * FunctionMsg and posted as they are. Every failure, including a missing JSON field, is caught and
 * logged rather than thrown, so callers get no signal back.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.model.FunctionMsg;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttResponse {
    private static final Logger LOG = LoggerFactory.getLogger(MqttResponse.class);

    /**
     * Expects properties as an object mapping property ids to target values, and posts one
     * WritePropertyCommand per resolved property, all sharing the message's messageId.
     */
    public static void realWritePropertyMsg(Map<String, Device> devices, String content) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(content);
            String deviceId = rootNode.get("deviceId").asText();
            String messageId = rootNode.get("messageId").asText();
            Map<String, Object> properties = mapper.convertValue(rootNode.get("properties"),
                    new TypeReference<Map<String, Object>>() {});

            Device device = devices.get(deviceId);
            if (device == null) {
                LOG.error("real write property failure, not found device->"+deviceId);
                return;
            }

            properties.keySet().forEach(key -> {
                // Only a key with exactly one hyphen is split: "temp-2" gives property "temp" and
                // capability "2", while "a-b-c" is looked up as it stands.
                String[] split = key.split("-");
                Object value = properties.get(key);
                String capabilityId = null;

                // a key of the form "property-capability" also names the capability
                if (split.length == 2) {
                    key = split[0];
                    capabilityId = split[1];
                }

                // Copied into a new local because capabilityId is reassigned, so the inner lambda
                // cannot capture it directly.
                String finalCapabilityId = capabilityId;
                device.getPropertyMetadataWithId(key).ifPresent(propertyMetadata -> {
                    // The requested value is set on the device's own metadata object before that
                    // object is added to the command.
                    propertyMetadata.setSValue(value);
                    WritePropertyCommand command = WritePropertyCommand.of(messageId,
                            deviceId, device.getProtocol().get());
                    command.setCapabilityId(finalCapabilityId);
                    command.addProperty(propertyMetadata);

                    EventBusUtil.post(command);
                });
            });
        } catch (Exception e) {
            LOG.error("real write property failure, exception->", e);
        }
    }

    /**
     * Expects properties as an array of property ids, and all resolved ids go into a single
     * ReadPropertyCommand.
     */
    public static void realReadPropertyMsg(Map<String, Device> devices, String content) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(content);
            String deviceId = rootNode.get("deviceId").asText();
            String messageId = rootNode.get("messageId").asText();
            List<String> properties = mapper.convertValue(rootNode.get("properties"),
                    new TypeReference<List<String>>(){});

            Device device = devices.get(deviceId);
            if (device == null) {
                LOG.error("real read property failure, not found device->"+deviceId);
                return;
            }
            ReadPropertyCommand command = ReadPropertyCommand.of(messageId,
                    deviceId, device.getProtocol().get());
            properties.forEach(key -> {
                device.getPropertyMetadataWithId(key).ifPresent(command::addProperty);
            });
            // Posted even when no id matched, in which case the command carries no properties.
            EventBusUtil.post(command);
        } catch (Exception e) {
            LOG.error("real read property failure, exception->", e);
        }
    }

    /**
     * No device lookup happens here; the whole content is handed to FunctionMsg.of.
     */
    public static void realFunctionMsg(String content) {
        try {
            FunctionMsg functionMsg = FunctionMsg.of(content);
            EventBusUtil.post(functionMsg);
        } catch (Exception e) {
            LOG.error("real function failure, exception->", e);
        }
    }
}
