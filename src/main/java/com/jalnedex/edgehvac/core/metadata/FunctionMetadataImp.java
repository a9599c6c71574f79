/*
 * Builds function metadata from JSON. The scalar fields and expands are read as for events, then
 * each "inputs" element and an optional "output" are parsed by CommonMetadata.of into Metadata
 * objects. Inputs are appended in array order to the list created by the field initialiser.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能元数据
 */
@Data
public class FunctionMetadataImp implements FunctionMetadata {

    private String id;

    private String name;

    private String remark;

    private Map<String, Object> expands = new LinkedHashMap<>();

    private List<Metadata> inputs = new ArrayList<>();

    private Metadata output;

    /**
     * Needs id and name. Each element of "inputs", and "output" when present, is read as a
     * CommonMetadata; without "output" it stays null.
     */
    public static FunctionMetadataImp of(JsonNode jsonNode) {
        FunctionMetadataImp metadata = new FunctionMetadataImp();
        metadata.setId(jsonNode.get("id").asText());
        metadata.setName(jsonNode.get("name").asText());
        metadata.setRemark(jsonNode.path("remark").asText());
        ObjectMapper mapper = new ObjectMapper();
        metadata.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});

        // When "inputs" is absent, path gives a missing node whose elements iterator is empty, so
        // inputs stays an empty list.
        Iterator<JsonNode> elements = jsonNode.path("inputs").elements();
        while (elements.hasNext()) {
            metadata.getInputs().add(CommonMetadata.of(elements.next()));
        }
        // hasNonNull also skips an output written as an explicit JSON null.
        if (jsonNode.hasNonNull("output")) {
            metadata.setOutput(CommonMetadata.of(jsonNode.get("output")));
        }
        return metadata;
    }
}
