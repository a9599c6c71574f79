/*
 * Holds the settings for the transport identified by DefaultTransport.UDP, and getType always
 * returns that id. The settings map is built either from a JSON node's "expands" object or by
 * copying an existing map's entries. Lombok's @Data generates getExpands, and the field is
 * protected so that subclasses can reach it directly.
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

@AllArgsConstructor
@NoArgsConstructor
@Data
public class UdpProtocol implements DeviceProtocol {
    public static final String TYPE = DefaultTransport.UDP.getId();

    protected Map<String, Object> expands = new LinkedHashMap<>();

    public static UdpProtocol of(JsonNode jsonNode) {
        UdpProtocol protocol = new UdpProtocol();
        ObjectMapper mapper = new ObjectMapper();
        protocol.expands = mapper.convertValue(jsonNode.get("expands"),
                new TypeReference<Map<String, Object>>() {
                });
        return protocol;
    }

    /**
     * Copies datas into the new instance's empty map; a null map throws NullPointerException.
     */
    public static UdpProtocol of(Map<String, Object> datas) {
        UdpProtocol protocol = new UdpProtocol();
        protocol.expands.putAll(datas);
        return protocol;
    }

    @Override
    public String getType() {
        return TYPE;
    }

}
