package com.jalnedex.edgehvac.core.metadata;

public interface Converter<T>{
    /**
     * Converts value to T; setSValue passes null for scale when converting booleans.
     */
    T convert(Object scale, Object value);

    /**
     * Converts with an offset b as well. Only numbers use it (see NumberType); the other types
     * ignore b.
     */
    default T convert(Object scale, Object b, Object value) {
        return convert(scale, value);
    }
}
