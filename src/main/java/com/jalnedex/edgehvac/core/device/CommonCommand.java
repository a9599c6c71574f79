/*
 * Base command that keeps its protocol, property metadata, expands, message id and device id in
 * protected fields, which subclasses fill and Lombok getters expose.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public abstract class CommonCommand extends Command {
    @Getter
    protected Protocol protocol;

    @Getter
    protected Map<String, PropertyMetadata> properties = new ConcurrentHashMap<>();

    @Getter
    protected Map<String, Object> expands = new ConcurrentHashMap<>();

    @Getter
    protected String messageId;

    @Getter
    protected String deviceId;

    /**
     * Properties are keyed by PropertyMetadata.getId(), so adding a second property with the same
     * id replaces the first.
     */
    public void addProperty(PropertyMetadata metadata) {
        properties.put(metadata.getId(), metadata);
    }

    /**
     * ConcurrentHashMap throws NullPointerException for a null key or value, so both arguments
     * must be non-null.
     */
    public void addExpand(String key, Object value) {
        expands.put(key, value);
    }
}
