/*
 * Describes the MIPY UDP protocol, carrying only its `TYPE` id and a map of expand settings. The
 * map is built from a JSON node's "expands" field or copied from a plain map, and `DeviceMetadata`
 * selects this class when the type text matches `TYPE`.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.message.DefaultTransport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MIPY UDP协议
 *
 */
public class MIPYUdpProtocol implements DeviceProtocol {
    public static final String TYPE = DefaultTransport.MI_PY_UDP.getId();

    private Map<String, Object> expands = new LinkedHashMap<>();//扩展信息

    public static MIPYUdpProtocol of(JsonNode jsonNode) {
        MIPYUdpProtocol protocol = new MIPYUdpProtocol();
        ObjectMapper mapper = new ObjectMapper();
        // Replaces the default map with the converted one. A missing "expands" field yields null
        // here.
        protocol.expands = mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return protocol;
    }

    public static  MIPYUdpProtocol of(Map<String, Object> datas) {
        MIPYUdpProtocol protocol = new MIPYUdpProtocol();
        protocol.expands.clear();
        // Copies the entries, so later changes to `datas` do not reach this protocol. The key
        // order follows `datas` iteration order.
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
