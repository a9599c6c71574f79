/*
 * Holds the settings for the transport identified by DefaultTransport.TESLA_HTTP. getType always
 * returns that class-wide id, whatever the settings hold. The ordered settings map comes either
 * from a JSON node's "expands" object or from entries copied out of an existing map. It is mutable
 * and handed to callers directly by getExpands.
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
public class TeslaHttpProtocol implements DeviceProtocol {
    /**
     * Resolved once, when the class is loaded, from the transport enum's id.
     */
    public static final String TYPE = DefaultTransport.TESLA_HTTP.getId();

    private Map<String, Object> expands = new LinkedHashMap<>();

    public static TeslaHttpProtocol of(JsonNode jsonNode) {
        TeslaHttpProtocol protocol = new TeslaHttpProtocol();
        ObjectMapper mapper = new ObjectMapper();
        // Replaces the initial empty map with the map that Jackson converts from the "expands"
        // node.
        protocol.expands = mapper.convertValue(jsonNode.get("expands"),
                new TypeReference<Map<String, Object>>() {
                });
        return protocol;
    }

    public static TeslaHttpProtocol of(Map<String, Object> datas) {
        TeslaHttpProtocol protocol = new TeslaHttpProtocol();
        protocol.expands.clear();
        // Copies the entries in datas' iteration order, so later additions to datas do not reach
        // this instance; a null map throws NullPointerException.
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
