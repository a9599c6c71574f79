package com.jalnedex.edgehvac.core.metadata.types;

import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Base of the numeric types; min, max, step and unit are kept as the model's text.
 */
@Data
public abstract class NumberType<T extends Number> implements MetaDataType, Converter<T> {

    private String min;

    private String max;

    private String step;

    private String unit;

    /**
     * Reads a raw value as value * scale + b, the inverse of PropertyMetadata.getScaleWriteValue.
     * Without b this is the two-argument convert.
     */
    @Override
    public T convert(Object scale, Object b, Object value) {
        T result = convert(scale, value);
        if (b == null || result == null) {
            return result;
        }
        // Passed on as text, since FloatType cannot take a BigDecimal.
        return convert(1.0d, new BigDecimal(String.valueOf(result)).add(new BigDecimal(String.valueOf(b))).toPlainString());
    }
}
