/*
 * Describes an integer quantity with text bounds read from JSON. It converts Booleans, boolean
 * words and numeric values to Integer, multiplying by an optional scale and rounding half up.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class IntType extends NumberType<Integer> {

    public static final String TYPE = "int";

    public static IntType of(JsonNode jsonNode) {
        IntType dataType = new IntType();
        dataType.setMin(jsonNode.get("min").asText());
        dataType.setMax(jsonNode.get("max").asText());
        dataType.setStep(jsonNode.get("step").asText());
        dataType.setUnit(jsonNode.get("unit").asText());
        return dataType;
    }

    @Override
    public ValidateResult validate(Object value) {
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Integer convert(Object scale, Object value) {
        BigDecimal sdecimal = null;
        if (scale != null) {
            // The scale must be a Double. BigDecimal.valueOf takes its shortest decimal form, so
            // 5 × 0.3 is 1.5 and rounds to 2.
            sdecimal = BigDecimal.valueOf((double) scale);
        }
        // Booleans, and the strings "true" and "false" in all lower or all upper case, map to 1
        // and 0 before any scaling is applied.
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof Number || value instanceof String) {
            if (value instanceof String) {
                if (value.equals("false") || value.equals("FALSE")) {
                    return 0;
                } else if (value.equals("true") || value.equals("TRUE")) {
                    return 1;
                }
            }
            // Going through the decimal text puts strings and numbers on one path; a non-numeric
            // string throws NumberFormatException.
            BigDecimal decimal = new BigDecimal(String.valueOf(value));
            // 有乘数就相乘
            if (sdecimal != null) {
                return decimal.multiply(sdecimal).setScale(0, RoundingMode.HALF_UP).intValue();
            } else {
                // Without a scale the fraction is cut off, so "12.7" gives 12, whereas a scale of
                // 1.0 would round it to 13.
                return decimal.intValue();
            }
        }
        // Null, and any type other than Boolean, Number or String, returns null.
        return null;
    }
}
