/*
 * Holds one device's properties, functions and events, each keyed by id in insertion order. It
 * also holds free-form expands, a name and a single protocol object. `of` builds it from a JSON
 * tree, and `resetProtocol` can later swap the protocol using a plain map. The list getters hand
 * out copies of the maps' values, while `getExpands` returns the live map.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备元数据
 *
 */
public class DeviceMetadata implements ThingMetadata {
    /**
     * Keyed by `getId()`. `LinkedHashMap` keeps the order in which ids were first added, and
     * `getProperties` returns them in that order.
     */
    private final Map<String, PropertyMetadata> properties = new LinkedHashMap<>();

    private final Map<String, FunctionMetadata> functions = new LinkedHashMap<>();

    private final Map<String, EventMetadata> events = new LinkedHashMap<>();

    private Map<String, Object> expands = new LinkedHashMap<>();//扩展信息

    /**
     * Protocol, id, name and remark are volatile, so a protocol replaced by `resetProtocol` on one
     * thread is seen by readers on others.
     */
    private volatile Protocol protocol;


    /**
     * 设备ID
     */
    private volatile String deviceId;
    /**
     * 设备名称
     */
    private volatile String name;
    /**
     * 设备描述
     */
    private volatile String remark;

    /**
     * The JSON must contain the keys "properties", "functions", "events", "protocol" (with "type")
     * and "name". `get` returns null for a missing key, and the chained call then throws
     * `NullPointerException`. `deviceId` and `remark` are not read from the JSON here.
     */
    public static DeviceMetadata of(JsonNode jsonNode) {
        DeviceMetadata metadata = new DeviceMetadata();
        Iterator<JsonNode> elements = jsonNode.get("properties").elements();
        // property
        while (elements.hasNext()) {
            JsonNode propertyNode = elements.next();
            PropertyMetadata propertyMetadata = PropertyMetadataImp.of(propertyNode);
            metadata.addProperty(propertyMetadata);
        }
        elements = jsonNode.get("functions").elements();
        // function
        while (elements.hasNext()) {
            JsonNode functionNode = elements.next();
            FunctionMetadata functionMetadata = FunctionMetadataImp.of(functionNode);
            metadata.addFunction(functionMetadata);
        }
        //events
        elements = jsonNode.get("events").elements();
        while (elements.hasNext()) {
            JsonNode eventNode = elements.next();
            EventMetadata eventMetadata = EventMetadataImp.of(eventNode);
            metadata.addEvent(eventMetadata);
        }
        //protocol
        JsonNode protocolNode = jsonNode.get("protocol");
        Protocol protocol = null;
        // The type text is upper-cased before it is compared with each protocol's `TYPE` id, and
        // the first match wins. An unknown type throws, so this method never returns metadata with
        // a null protocol.
        if (protocolNode.get("type").asText().toUpperCase().equals(ModbusRtuProtocol.TYPE)) {
            protocol = ModbusRtuProtocol.of(protocolNode);
        } else if (protocolNode.get("type").asText().toUpperCase().equals(ModbusTcpProtocol.TYPE)) {
            protocol = ModbusTcpProtocol.of(protocolNode);
        } else if (protocolNode.get("type").asText().toUpperCase().equals(TuyaHttpProtocol.TYPE)) {
            protocol = TuyaHttpProtocol.of(protocolNode);
        } else if (protocolNode.get("type").asText().toUpperCase().equals(TeslaHttpProtocol.TYPE)) {
            protocol = TeslaHttpProtocol.of(protocolNode);
        }else if (protocolNode.get("type").asText().toUpperCase().equals(MIPYUdpProtocol.TYPE)) {
            protocol = MIPYUdpProtocol.of(protocolNode);
        }else {
            throw new IllegalStateException("Unexpected value: " + protocolNode.get("type").asText() );
        }
        metadata.setProtocol(protocol);
        //expands
        ObjectMapper mapper = new ObjectMapper();
        // This replaces the initial empty map. Jackson's `convertValue` returns null when
        // "expands" is absent, and `addExpand` would then fail.
        metadata.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        //name
        metadata.setName(jsonNode.get("name").asText());
        return metadata;
    }

    @Override
    public <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return ThingMetadata.super.fromJson(jsonStr, type);
    }

    @Override
    public <T> String toJson(T type) throws JsonProcessingException {
        return ThingMetadata.super.toJson(type);
    }

    @Override
    public String getId() {
        return deviceId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    /**
     * Returns a new list each call, so adding to or removing from it leaves the metadata
     * unchanged. The element objects themselves are shared.
     */
    @Override
    public List<PropertyMetadata> getProperties() {
        return new ArrayList<>(properties.values());
    }

    @Override
    public List<FunctionMetadata> getFunctions() {
        return new ArrayList<>(functions.values());
    }

    @Override
    public List<EventMetadata> getEvents() {
        return new ArrayList<>(events.values());
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Uses the same type dispatch as `of` but builds the protocol from a map. The old protocol is
     * replaced only after construction succeeds, and an unknown type throws before anything
     * changes.
     */
    public void resetProtocol(String type, Map<String, Object> datas) {
        Protocol protocol = null;
        if (type.toUpperCase().equals(ModbusRtuProtocol.TYPE)) {
            protocol = ModbusRtuProtocol.of(datas);
        } else if (type.toUpperCase().equals(ModbusTcpProtocol.TYPE)) {
            protocol = ModbusTcpProtocol.of(datas);
        } else if (type.toUpperCase().equals(TuyaHttpProtocol.TYPE)) {
            protocol = TuyaHttpProtocol.of(datas);
        } else if (type.toUpperCase().equals(TeslaHttpProtocol.TYPE)) {
            protocol = TeslaHttpProtocol.of(datas);
        }else if (type.toUpperCase().equals(MIPYUdpProtocol.TYPE)) {
            protocol = MIPYUdpProtocol.of(datas);
        } else {
            throw new IllegalStateException("Unexpected value: " + type);
        }
        this.setProtocol(protocol);
    }

    /**
     * Adding a second entry with an existing id replaces the first. Because this is a
     * `LinkedHashMap`, the entry keeps its original position in iteration order.
     */
    public void addProperty(PropertyMetadata metadata) {
        properties.put(metadata.getId(), metadata);
    }

    public void addFunction(FunctionMetadata metadata) {
        functions.put(metadata.getId(), metadata);
    }

    public void addEvent(EventMetadata metadata) {
        events.put(metadata.getId(), metadata);
    }

    public void addExpand(String key, Object value) {
        expands.put(key, value);
    }

    /**
     * Returns null for an id that was never added, as do the other `OrNull` lookups.
     */
    public EventMetadata getEventOrNull(String id) {
        return events.get(id);
    }

    public PropertyMetadata getPropertyOrNull(String id) {
        return properties.get(id);
    }

    public FunctionMetadata getFunctionOrNull(String id) {
        return functions.get(id);
    }

    public Object getExpand(String key) {
        return expands.get(key);
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to that map show through
     * `getExpands`.
     */
    public void setExpands(Map<String, Object> expands) {
        this.expands = expands;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setRemark(String remark) {
        this.remark = remark;
    }
}
