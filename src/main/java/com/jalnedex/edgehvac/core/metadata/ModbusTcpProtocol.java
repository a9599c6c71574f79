/*
 * Modbus TCP protocol settings: a fixed `TYPE` id and an expands map. It mirrors
 * `ModbusRtuProtocol`, with Lombok-generated setters, equality and constructors. `DeviceMetadata`
 * chooses it by matching the upper-cased type text against `TYPE`, and it is filled either from a
 * JSON "expands" node or by copying a map.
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

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModbusTcpProtocol implements DeviceProtocol{

    public static final String TYPE = DefaultTransport.MODBUS_TCP.getId();

    private Map<String, Object> expands = new LinkedHashMap<>();//扩展信息

    public static ModbusTcpProtocol of(JsonNode jsonNode) {
        ModbusTcpProtocol protocol = new ModbusTcpProtocol();
        ObjectMapper mapper = new ObjectMapper();
        // Replaces the default map. The result is null when the node has no "expands" field.
        protocol.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return protocol;
    }
    public static  ModbusTcpProtocol of(Map<String, Object> datas) {
        ModbusTcpProtocol protocol = new ModbusTcpProtocol();
        protocol.expands.clear();
        // Copies the caller's entries, so later changes to `datas` do not affect this protocol.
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
