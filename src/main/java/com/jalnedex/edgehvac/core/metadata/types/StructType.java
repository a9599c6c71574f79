/*
 * Describes a structure as an ordered list of property metadata built from a JSON "props" array,
 * with one CommonMetadata for each array element, kept in array order.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.CommonMetadata;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.Metadata;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 结构体类型，包含一组属性
 *
 * @see Metadata
 */
public class StructType implements MetaDataType, Converter<Boolean> {

    public static final String TYPE = "struct";

    /**
     * Filled only in of, which appends to this list directly in array order.
     */
    private volatile List<Metadata> props = new ArrayList<>();

    public static StructType of(JsonNode jsonNode) {
        StructType dataType = new StructType();
        // A node without props makes get return null, and this line throws NullPointerException;
        // an empty array leaves the list empty.
        Iterator<JsonNode> elements = jsonNode.get("props").elements();
        while (elements.hasNext()) {
            JsonNode propNode = elements.next();

            CommonMetadata metadata = CommonMetadata.of(propNode);
            dataType.props.add(metadata);
        }

        return dataType;
    }

    @Override
    public Boolean convert(Object scale, Object value) {
        return null;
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
