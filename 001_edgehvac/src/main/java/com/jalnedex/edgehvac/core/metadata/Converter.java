package com.jalnedex.edgehvac.core.metadata;

public interface Converter<T>{
    /**
     * Converts svalue to T; setSValue passes null for obj when converting booleans.
     */
    T convert(Object obj, Object svalue);
}
