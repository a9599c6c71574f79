package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 能力元数据: one element of a property's "capabilities" expand.
 */
@Data
public class CapacityMetadataImp implements CapacityMetadata {

    private String id;

    private String name;

    private String remark;

    private Map<String, Object> expands = new LinkedHashMap<>();

    private Integer bitStart;

    private Integer bitNum;

    private Boolean swapByte;

    private Boolean swapOrder;

    private Double scalingFactor;

    /**
     * Not read from the JSON: a capability is written through its property's data type.
     */
    private MetaDataType metaDataType;

    /**
     * Needs id, bitStart, bitNum and scalingFactor (getScaleWriteValue uses all three); name,
     * remark, swapByte and swapOrder may be absent.
     */
    public static CapacityMetadataImp of(JsonNode jsonNode) {
        CapacityMetadataImp metadata = new CapacityMetadataImp();
        metadata.setId(jsonNode.get("id").asText());
        metadata.setName(jsonNode.path("name").asText());
        metadata.setRemark(jsonNode.path("remark").asText());
        metadata.setBitStart(jsonNode.get("bitStart").asInt());
        metadata.setBitNum(jsonNode.get("bitNum").asInt());
        metadata.setScalingFactor(jsonNode.get("scalingFactor").asDouble());
        metadata.setSwapByte(jsonNode.path("swapByte").asBoolean());
        metadata.setSwapOrder(jsonNode.path("swapOrder").asBoolean());
        ObjectMapper mapper = new ObjectMapper();
        metadata.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return metadata;
    }
}
