/*
 * Builds event metadata from a JSON node. The of method copies id, name and remark as text, then
 * converts the expands object into a map with Jackson.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 事件元数据
 */
@Data
public class EventMetadataImp implements EventMetadata {

    private String id;

    private String name;

    private String remark;

    private Map<String, Object> expands = new LinkedHashMap<>();

    /**
     * Needs id and name; remark and expands may be absent (expands is then null).
     */
    public static EventMetadataImp of(JsonNode jsonNode) {
        EventMetadataImp metadata = new EventMetadataImp();
        // get returns null when id or name is missing, so asText throws a NullPointerException.
        metadata.setId(jsonNode.get("id").asText());
        metadata.setName(jsonNode.get("name").asText());
        // path, unlike get, never returns null, so a missing remark does not throw.
        metadata.setRemark(jsonNode.path("remark").asText());
        ObjectMapper mapper = new ObjectMapper();
        // Replaces the LinkedHashMap from the field initialiser with the map Jackson builds.
        metadata.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return metadata;
    }
}
