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

        JsonNode metaDataTypeNode = jsonNode.get("dataType");
        MetaDataType dataType;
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
        metadata.setMetaDataType(dataType);

        ObjectMapper mapper = new ObjectMapper();
        metadata.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return metadata;
    }
}
