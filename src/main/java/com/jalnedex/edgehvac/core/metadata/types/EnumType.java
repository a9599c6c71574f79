package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 枚举类型: elements of key (the name controllers use) and value (what the device holds), both
 * text.
 */
@Data
public class EnumType implements MetaDataType, Converter<String> {

    public static final String TYPE = "enum";

    private List<Element> elements = new ArrayList<>();

    /**
     * Elements are added in the order of the "elements" array; each needs key and value.
     */
    public static EnumType of(JsonNode jsonNode) {
        EnumType dataType = new EnumType();
        Iterator<JsonNode> elements = jsonNode.get("elements").elements();
        while (elements.hasNext()) {
            JsonNode elementNode = elements.next();
            dataType.elements.add(new Element(elementNode.get("key").asText(), elementNode.get("value").asText()));
        }
        return dataType;
    }

    /**
     * The key of the first element whose value equals the value's text, or null when none does.
     */
    public String getElementKey(Object value) {
        return elements.stream().filter(element -> element.getValue().equals(String.valueOf(value)))
                .map(Element::getKey).findFirst().orElse(null);
    }

    /**
     * A device value is kept as text, so it compares with the element values; null stays null.
     */
    @Override
    public String convert(Object scale, Object value) {
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public ValidateResult validate(Object value) {
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Element {
        private String key;
        private String value;
    }
}
