/*
 * Command carrying a protocol, message and device ids, and thread-safe maps of properties and
 * extra values.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpCommand extends Command {

    protected Protocol protocol;
    /**
     * Keyed by property id; a ConcurrentHashMap rejects null keys and values, so a property with a
     * null id fails on insert.
     */
    protected Map<String, PropertyMetadata> properties = new ConcurrentHashMap<>();
    protected Map<String, Object> expands = new ConcurrentHashMap<>();

    protected String messageId;
    protected String deviceId;

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    public Map<String, PropertyMetadata> getProperties() {
        return properties;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * A property whose id is already present replaces the earlier one.
     */
    public void addProperty(PropertyMetadata metadata) {
        properties.put(metadata.getId(), metadata);
    }

    /**
     * A null key or value throws NullPointerException because the map is a ConcurrentHashMap.
     */
    public void addExpand(String key, Object value) {
        expands.put(key, value);
    }
}
