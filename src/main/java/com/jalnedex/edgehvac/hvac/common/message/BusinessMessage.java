/*
 * Parses a business message from JSON into its messageId and a free-form content map, using
 * Jackson's tree model.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * @Field: 业务消息（系统开关、模式、场景、风速）
 */
@Data
public class BusinessMessage extends BaseMessage {
    /**
     * Starts empty so callers get an empty map when the JSON has no content.
     */
    private Map<String, Object> content = new HashMap<>();

    /**
     * Parses {"messageId":..,"content":{..}}. A missing messageId throws; a missing content leaves
     * the map empty.
     */
    public static BusinessMessage of(String json) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(json);
        BusinessMessage message = new BusinessMessage();
        // asText turns a numeric id such as 42 into "42".
        message.setMessageId(rootNode.get("messageId").asText());
        // Skipping convertValue when the key is absent keeps the empty default map.
        if (rootNode.get("content") != null) {
            // The TypeReference keeps the Map<String, Object> type; nested JSON objects become
            // maps and arrays become lists.
            message.setContent(mapper.convertValue(rootNode.get("content"), new TypeReference<Map<String, Object>>() {
            }));
        }
        return message;
    }
}
