/*
 * Describes a text value whose length is read from JSON as text. convert turns any non-null value
 * into its string form and passes null through, without checking length.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import lombok.Data;

@Data
public class StringType implements Converter<String>, MetaDataType {

    public static final String TYPE = "string";

    /**
     * 长度
     */
    private String length;

    public static StringType of(JsonNode jsonNode) {
        StringType dataType = new StringType();
        // A node without a length field makes get return null, and this call throws.
        dataType.setLength(jsonNode.get("length").asText());
        return dataType;
    }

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

}
