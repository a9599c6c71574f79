/*
 * Builds an array description from a JSON node by reading its nested elementType object and
 * passing it to the factory that matches its "type" text. convert then spells a single scalar
 * value out as binary digits and turns each digit into one list entry. The element type chosen in
 * of decides how each digit is converted, so of (or setElementType) must run before convert.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ArrayType implements Converter<List<Object>>, MetaDataType {

    private static final Logger LOG = LoggerFactory.getLogger(ArrayType.class);

    public static final String TYPE = "array";

    /**
     * Read by convert through getType; only float, int and boolean element types can give a
     * non-empty list.
     */
    private MetaDataType elementType;

    public static ArrayType of(JsonNode jsonNode) {
        ArrayType dataType = new ArrayType();

        JsonNode elementTypeNode = jsonNode.get("elementType");
        MetaDataType elementDataType;

        // If the elementType or type field is absent, get returns null and this line throws; a
        // type text not listed here throws IllegalStateException.
        switch (elementTypeNode.get("type").asText()) {
            case "float":
                elementDataType = FloatType.of(elementTypeNode);
                break;
            case "int":
                elementDataType = IntType.of(elementTypeNode);
                break;

            case "boolean":
                elementDataType = BooleanType.of(elementTypeNode);
                break;

            case "enum":
                elementDataType = EnumType.of(elementTypeNode);
                break;

            case "struct":
                elementDataType = StructType.of(elementTypeNode);
                break;

            case "string":
                elementDataType = StringType.of(elementTypeNode);
                break;

            default:
                throw new IllegalStateException("Unexpected value: " + elementTypeNode.get("type").asText());
        }

        dataType.setElementType(elementDataType);
        return dataType;
    }

    @Override
    public List<Object> convert(Object scale, Object value) {
        List<Object> resultList;
        String binaryStr;

        if (value instanceof Integer) {
            binaryStr = Integer.toBinaryString((Integer) value);
        } else if (value instanceof Long) {
            binaryStr = Long.toBinaryString((Long) value);
        } else if (value instanceof Double) {
            // Doubles and floats are turned into digits from their raw IEEE 754 bit pattern, not
            // from their numeric value.
            long l = Double.doubleToLongBits((Double) value);
            binaryStr = Long.toBinaryString(l);
        } else if (value instanceof Float) {
            int i = Float.floatToIntBits((Float) value);
            binaryStr = Integer.toBinaryString(i);
        } else if (value instanceof String) {
            binaryStr = (String) value;
        } else {
            LOG.error(value + " convert failure not support!");
            return new ArrayList<>();
        }
        // toBinaryString drops leading zeros, so 5 gives "101" and three elements, while a
        // negative int gives all 32 digits; a String is split per character as it stands.
        List<String> list = Arrays.asList(binaryStr.split(""));

        switch (elementType.getType()) {
            case FloatType.TYPE:
                // Each character is parsed as an integer, so a non-digit character in a String
                // value throws NumberFormatException here or in the int case; for 5 this gives
                // [1.0, 0.0, 1.0].
                resultList = list.stream().map(valueStr -> Integer.valueOf(valueStr).floatValue()).collect(Collectors.toList());
                break;
            case IntType.TYPE:
                resultList = list.stream().map(valueStr -> Integer.valueOf(valueStr)).collect(Collectors.toList());
                break;
            case BooleanType.TYPE:
                // Only the character "1" counts as true, so "101" becomes [true, false, true].
                resultList = list.stream().map(valueStr -> valueStr.equals("1")).collect(Collectors.toList());
                break;
            default:
                resultList = new ArrayList<>();
                LOG.error("type: (" + elementType.getType() + ") convert failure not support!");
                break;
        }
        return resultList;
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
