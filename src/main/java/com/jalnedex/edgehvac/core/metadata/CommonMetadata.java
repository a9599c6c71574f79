package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A member of a struct or a function's input or output: a property without access mode, value or
 * capabilities.
 */
@Data
public class CommonMetadata implements Metadata {

    private String id;

    private String name;

    private String remark;

    private MetaDataType metaDataType;

    private Map<String, Object> expands = new LinkedHashMap<>();

    /**
     * Needs id, name and dataType, as PropertyMetadataImp.of does; remark and expands may be
     * absent (expands is then null).
     */
    public static CommonMetadata of(JsonNode jsonNode) {
        CommonMetadata metadata = new CommonMetadata();
        metadata.setId(jsonNode.get("id").asText());
        metadata.setName(jsonNode.get("name").asText());
        metadata.setRemark(jsonNode.path("remark").asText());

        metadata.setMetaDataType(PropertyMetadataImp.dataTypeOf(jsonNode.get("dataType")));

        ObjectMapper mapper = new ObjectMapper();
        metadata.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return metadata;
    }
}
