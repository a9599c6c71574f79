/*
 * Wraps a DeviceMetadata and serves most reads and writes through it. Device id, protocol,
 * properties, functions, events and expands all come from the metadata, and lookups by id return
 * Optional instead of null. Lombok @Data generates the remaining accessors, and the explicit
 * getters replace the generated ones. The metadata must be set, through of() or setDeviceMetadata,
 * before calling any delegating method, or it throws NullPointerException.
 */
package com.jalnedex.edgehvac.core.device;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.metadata.DeviceMetadata;
import com.jalnedex.edgehvac.core.metadata.EventMetadata;
import com.jalnedex.edgehvac.core.metadata.FunctionMetadata;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;

@Data
public class Device  implements Jsonable {
    private DeviceMetadata deviceMetadata;

    private String deviceId;
    private String productName;

    private  String deviceSecret;

    private  String modelId;

    private DeviceState state = DeviceState.UNKNOWN;

    private ErrorType errorType = ErrorType.NONE;

    private  Map<String, Object> expands = new LinkedHashMap<>();


    /**
     * Builds the metadata from the whole node and converts only its "expands" child into the local
     * map with Jackson; when that child is absent, convertValue gets null and the map becomes
     * null. Other fields such as deviceId and productName stay unset.
     */
    public static Device of(JsonNode jsonNode){
        Device device = new Device();
        ObjectMapper objectMapper = new ObjectMapper();
        device.setDeviceMetadata(DeviceMetadata.of(jsonNode));
        device.expands = objectMapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {});
        return device;

    }

    /**
     * Writes go to the metadata, not the local expands field. A null key throws
     * NullPointerException, and "modelId" is silently ignored. For "protocol", the value must be a
     * Map whose "type" entry is a String, or the casts throw ClassCastException; the metadata then
     * rebuilds its protocol from that map.
     */
    public void addExpand(String key, Object value) {
        if (key.equals("modelId")) {
            return;
        }
        if (key.equals("protocol")) {
            Map<String, Object> protocolMap = (Map<String, Object>) value;
            String type = (String) protocolMap.get("type");
            deviceMetadata.resetProtocol(type, protocolMap);
        } else {
            deviceMetadata.addExpand(key, value);

        }
    }

    /**
     * Reads the metadata's id, not the deviceId field, which is only ever written here by
     * setDeviceId.
     */
    public String getDeviceId() {
        return deviceMetadata.getDeviceId();
    }

    /**
     * Keeps the field and the metadata id in step, so the metadata must already exist.
     */
    public void setDeviceId(String deviceId){
        this.deviceId = deviceId;
        this.getDeviceMetadata().setDeviceId(deviceId);
    }

    public Optional<Protocol> getProtocol() {
        return Optional.ofNullable(deviceMetadata.getProtocol());
    }

    public void updateProtocol(Protocol protocol) {
        deviceMetadata.setProtocol(protocol);
    }

    public Optional<PropertyMetadata> getPropertyMetadataWithId(String pid) {
        return Optional.ofNullable(deviceMetadata.getPropertyOrNull(pid));
    }

    public List<PropertyMetadata> getProperties() {
        return deviceMetadata.getProperties();
    }
    /**
     * Returns the metadata's expands rather than the expands field filled by of().
     */
    public Map<String, Object> getExpands(){
        return deviceMetadata.getExpands();
    }


    public Optional<FunctionMetadata> getFunctionMetadata(String fid) {
        return Optional.ofNullable(deviceMetadata.getFunctionOrNull(fid));
    }

    public Optional<EventMetadata> getEventMetadata(String eid) {
        return Optional.ofNullable(deviceMetadata.getEventOrNull(eid));
    }

    public Optional<Object> getExpand(String key) {
        return Optional.ofNullable(deviceMetadata.getExpand(key));
    }
}
