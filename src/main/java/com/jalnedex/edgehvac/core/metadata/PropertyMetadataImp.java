/*
 * Models one property of a device model: its identity, access mode, data type, free-form expansion
 * settings and capability entries, plus a raw value and a display value. An instance is built
 * either from an id, a name and a type, or from a JSON node. In the JSON case, dataTypeOf picks
 * the MetaDataType implementation from the "type" text, and each entry under expands.capabilities
 * becomes a CapacityMetadata keyed by its id. setSValue converts the display value to match the
 * data type, while setValue stores whatever it is given.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

@AllArgsConstructor(staticName = "of")
@Data
@NoArgsConstructor
public class PropertyMetadataImp implements PropertyMetadata {

    private String id;

    private String name;

    private String remark;

    private String accessMode;

    private MetaDataType metaDataType;

    /**
     * Ordered settings map; the JSON factory replaces it with the converted "expands" object,
     * which still holds the raw "capabilities" entry alongside the parsed capability map.
     */
    private Map<String, Object> expands = new LinkedHashMap<>();

    private Object value;
    // 值显示
    private Object svalue;

    /**
     * Capability entries keyed by id; getCapabilities and getCapacityMetadatas return this same
     * map, so a change made through either one is seen by both.
     */
    private Map<String, CapacityMetadata> capacityMetadatas = new LinkedHashMap<>();

    /**
     * Leaves remark and accessMode null and keeps both maps empty.
     */
    public static PropertyMetadataImp of(String id, String name, MetaDataType type) {
        PropertyMetadataImp metadata = new PropertyMetadataImp();
        metadata.setId(id);
        metadata.setName(name);
        metadata.setMetaDataType(type);
        return metadata;
    }

    /**
     * The node must carry id, name, accessMode, remark, dataType and expands; for a missing key,
     * get returns null and the chained call throws NullPointerException.
     */
    public static PropertyMetadataImp of(JsonNode jsonNode) {
        PropertyMetadataImp metadata = new PropertyMetadataImp();
        metadata.setId(jsonNode.get("id").asText());
        metadata.setName(jsonNode.get("name").asText());
        metadata.setAccessMode(jsonNode.get("accessMode").asText());
        metadata.setRemark(jsonNode.get("remark").asText());

        metadata.setMetaDataType(dataTypeOf(jsonNode.get("dataType")));

        ObjectMapper mapper = new ObjectMapper();
        metadata.expands = mapper
                .convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
                });

        // Only the "capabilities" key is inspected; each of its elements is parsed and stored
        // under its parsed id, so a later element with a repeated id overwrites an earlier one.
        Iterator<Entry<String, JsonNode>> elements = jsonNode.get("expands").fields();
        while (elements.hasNext()) {
            Entry<String, JsonNode> expandNode = elements.next();
            String key = expandNode.getKey();
            if (key.equals("capabilities")) {
                Iterator<JsonNode> capabilityElements = expandNode.getValue().elements();
                while (capabilityElements.hasNext()) {
                    JsonNode capabilityNode = capabilityElements.next();
                    CapacityMetadata capabilityMetadata = CapacityMetadataImp.of(capabilityNode);
                    metadata.getCapacityMetadatas().put(capabilityMetadata.getId(), capabilityMetadata);
                }
            }
        }
        return metadata;
    }

    /**
     * The data type of a property, struct member or function input/output from its dataType node.
     */
    static MetaDataType dataTypeOf(JsonNode metaDataTypeNode) {
        MetaDataType dataType = null;
        // A missing "type" key throws NullPointerException here; any type text not listed below
        // falls to the default branch and throws IllegalStateException.
        switch (metaDataTypeNode.get("type").asText()) {
            case "int":
                dataType = IntType.of(metaDataTypeNode);
                break;
            case "boolean":
                dataType = BooleanType.of(metaDataTypeNode);
                break;
            case "float":
                dataType = FloatType.of(metaDataTypeNode);
                break;
            case "string":
                dataType = StringType.of(metaDataTypeNode);
                break;
            case "enum":
                dataType = EnumType.of(metaDataTypeNode);
                break;
            case "array":
                dataType = ArrayType.of(metaDataTypeNode);
                break;
            case "struct":
                dataType = StructType.of(metaDataTypeNode);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + metaDataTypeNode.get("type").asText());
        }
        return dataType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public String getAccessMode() {
        return accessMode;
    }

    @Override
    public MetaDataType getMetaDataType() {
        return metaDataType;
    }

    @Override
    public Map<String, CapacityMetadata> getCapabilities() {
        return capacityMetadatas;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    /**
     * Unlike setSValue, no conversion by data type is applied.
     */
    @Override
    public void setValue(Object newValue) {
        this.value = newValue;
    }

    @Override
    public Object getSValue() {
        return this.svalue;
    }

    @Override
    public void setSValue(Object newValue) {
        // Null is stored unchanged, and array, struct and any other types keep the input as it is.
        // Example: with an IntType, "21.7" becomes BigDecimal 21.7 and intValue truncates it to
        // 21; with a FloatType, 2.5E1 becomes 25.0f. Text that BigDecimal cannot parse throws
        // NumberFormatException.
        Object v = newValue;
        if (newValue != null) {
            if (this.getMetaDataType() instanceof FloatType) {
                v = new BigDecimal(String.valueOf(newValue)).floatValue();
            }
            if (this.getMetaDataType() instanceof IntType) {
                v = new BigDecimal(String.valueOf(newValue)).intValue();
            }
            if (this.getMetaDataType() instanceof StringType) {
                v = String.valueOf(newValue);
            }
            if (this.getMetaDataType() instanceof EnumType) {
                v = String.valueOf(newValue);
            }
            if (this.getMetaDataType() instanceof BooleanType) {
                // Boolean conversion is delegated to the convert method of a new BooleanType, with
                // its first two arguments null.
                v = new BooleanType().convert(null, null, newValue);
            }
        }
        this.svalue = v;
    }

    public Map<String, CapacityMetadata> getCapacityMetadatas() {
        return capacityMetadatas;
    }
}
