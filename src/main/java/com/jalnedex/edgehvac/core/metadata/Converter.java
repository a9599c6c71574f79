package com.jalnedex.edgehvac.core.metadata;

public interface Converter<T>{
    /**
     * Converts svalue to T; setSValue passes null for obj when converting booleans.
     */
    T convert(Object obj, Object svalue);

    /**
     * Converts with an offset b as well. Only numbers use it (see NumberType); the other types
     * ignore b.
     */
    default T convert(Object scale, Object b, Object value) {
        return convert(scale, value);
    }
}
