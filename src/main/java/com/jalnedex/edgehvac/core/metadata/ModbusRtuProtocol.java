/*
 * Modbus RTU protocol settings: a fixed `TYPE` id plus a map of expand settings. Lombok adds
 * setters, `equals`/`hashCode` and constructors, and the all-args constructor takes the expands
 * map directly. `DeviceMetadata` picks this class when the upper-cased protocol type equals
 * `TYPE`, building it from the JSON "expands" node or from a map.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.message.DefaultTransport;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * modbus rtu协议
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModbusRtuProtocol implements DeviceProtocol{

    public static final String TYPE = DefaultTransport.MODBUS_RTU.getId();

    /**
     * Starts empty, so the map-based factory can fill it. The JSON factory replaces it instead.
     */
    private Map<String, Object> expands = new LinkedHashMap<>();//扩展信息

    public static ModbusRtuProtocol of(JsonNode jsonNode) {
        ModbusRtuProtocol protocol = new ModbusRtuProtocol();
        ObjectMapper mapper = new ObjectMapper();
        // A missing "expands" node makes Jackson return null, which leaves `expands` null.
        protocol.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return protocol;
    }
    public static ModbusRtuProtocol of(Map<String, Object> datas) {
        ModbusRtuProtocol protocol = new ModbusRtuProtocol();
        protocol.expands.clear();
        // Copies the entries into the fresh map. A null `datas` throws `NullPointerException`.
        protocol.expands.putAll(datas);
        return protocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

}
