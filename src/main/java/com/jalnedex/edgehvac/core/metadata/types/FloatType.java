/*
 * Describes a float quantity whose min, max, step and unit are read as text from JSON. It converts
 * readings by multiplying them by a scale factor and rounding to two decimals. Numeric strings,
 * scientific notation included, are parsed first and then follow the same path as boxed numbers.
 */
package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FloatType extends NumberType<Float> {

    public static final String TYPE = "float";

    /**
     * min, max, step and unit must all be present, because a missing field makes get return null
     * and asText throw.
     */
    public static FloatType of(JsonNode jsonNode) {
        FloatType dataType = new FloatType();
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
    public Float convert(Object scale, Object value) {

        if (value instanceof String) {
            // 支持科学计数法
            value = new BigDecimal(String.valueOf(value)).floatValue();
        }
        // By this point a string such as "1.5E2" has become the Float 150.0 and is scaled like any
        // other number.
        if (value instanceof Number) {
            BigDecimal decimal;
            if (value instanceof Integer) {
                decimal = BigDecimal.valueOf((int) value);
            } else if (value instanceof Float) {
                decimal = BigDecimal.valueOf((float) value);
            } else if (value instanceof Double) {
                decimal = BigDecimal.valueOf((double) value);
            } else if (value instanceof Byte) {
                decimal = BigDecimal.valueOf((byte) value);
            } else if (value instanceof Long) {
                decimal = BigDecimal.valueOf((long) value);
            } else {
                decimal = BigDecimal.valueOf((short) value);
            }
            // For a reading of 235 and a scale of 0.1 the product is 23.5, kept as 23.50. A Float
            // scale is widened to double inside valueOf, so 0.1f carries extra trailing digits
            // that the two-decimal rounding removes.
            BigDecimal sdecimal;
            // The scale must be one of the six boxed types listed; anything else, null included,
            // reaches the short cast and throws.
            if (scale instanceof Integer) {
                sdecimal = BigDecimal.valueOf((int) scale);
            } else if (scale instanceof Float) {
                sdecimal = BigDecimal.valueOf(((float) scale));
            } else if (scale instanceof Double) {
                sdecimal = BigDecimal.valueOf((double) scale);
            } else if (scale instanceof Byte) {
                sdecimal = BigDecimal.valueOf((byte) scale);
            } else if (scale instanceof Long) {
                sdecimal = BigDecimal.valueOf((long) scale);
            } else {
                sdecimal = BigDecimal.valueOf((short) scale);
            }

            // 保留两位小数
            return decimal.multiply(sdecimal).setScale(2, RoundingMode.HALF_UP).floatValue();
        }
        // Only values that are neither String nor Number reach this line; null returns null and
        // any other type throws ClassCastException.
        return (Float) value;
    }
}
