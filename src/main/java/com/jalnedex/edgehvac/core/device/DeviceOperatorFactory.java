/*
 * Creates and caches one IOOperator per device id, choosing the implementation from the protocol's
 * type string. Each supported transport id must arrive with the matching protocol subclass, or
 * creation fails. Every failure is logged and answered with null rather than thrown. The cache
 * lives in a static map shared by all callers, and removeOperator closes an operator before
 * dropping it from the cache.
 */
package com.jalnedex.edgehvac.core.device;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.message.DefaultTransport;
import com.jalnedex.edgehvac.core.metadata.DeviceProtocol;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeviceOperatorFactory {
    /**
     * Cache keyed by device id, a plain HashMap shared statically by every caller of this factory.
     */
    private static final Map<String, IOOperator> factoryMap = new HashMap<>();



    /**
     * Returns null on any failure, so callers must check the result. A null protocol type makes
     * the equals checks below throw NullPointerException.
     */
    public static IOOperator createOperator(String deviceId, DeviceProtocol protocol) {
        if(null == protocol || null == deviceId){
            log.error("create operator failed, protocol or deviceId null!");
            return null;
        }

        // The cache is checked before the protocol. So if device "d1" first got a Modbus TCP
        // operator, a later call for "d1" with an RTU protocol still returns that TCP operator
        // until removeOperator("d1") is called.
        if (factoryMap.get(deviceId) != null) {
            return factoryMap.get(deviceId);
        }

        // The type string picks the branch, and instanceof confirms the object really is that
        // subclass before the cast. For example, type MODBUS_RTU with a ModbusTcpProtocol object
        // logs a config type error and returns null.
        if (protocol.getType().equals(DefaultTransport.MODBUS_RTU.getId())) {
            if (protocol instanceof ModbusRtuProtocol) {
                ModbusRtuOperator operator = ModbusRtuOperator.create((ModbusRtuProtocol) protocol);
                factoryMap.put(deviceId, operator);
                return operator;
            } else {
                // The return sits inside the try. If toJson throws, the catch only logs, and
                // control falls through to the next type checks, none of which match, so the call
                // ends at the "not support" log and still returns null.
                try {
                    log.error("create rtu operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                } catch (JsonProcessingException e) {
                    log.error("create rtu operator failed, exception->", e);
                }
            }
        }

        if (protocol.getType().equals(DefaultTransport.MODBUS_TCP.getId())) {
            if (protocol instanceof ModbusTcpProtocol) {
                ModbusTcpOperator operator = ModbusTcpOperator.create((ModbusTcpProtocol) protocol);
                factoryMap.put(deviceId, operator);
                return operator;
            } else {
                try {
                    log.error("create tcp operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                } catch (JsonProcessingException e) {
                    log.error("create tcp operator failed, exception->", e);
                }
            }
        }
        if (protocol.getType().equals(DefaultTransport.MI_PY_UDP.getId())) {
            if (protocol instanceof MIPYUdpProtocol) {
                MIPYUdpOperator operator = MIPYUdpOperator.create((MIPYUdpProtocol) protocol);
                factoryMap.put(deviceId, operator);
                return operator;
            } else {
                try {
                    log.error("create mi-py operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                } catch (JsonProcessingException e) {
                    log.error("create mi-py operator failed, exception->", e);
                }
            }
        }
        if (protocol.getType().equals(DefaultTransport.TUYA_HTTP.getId())) {
            if (protocol instanceof TuyaHttpProtocol) {
                TuyaHttpOperator operator = TuyaHttpOperator.create((TuyaHttpProtocol) protocol);
                factoryMap.put(deviceId, operator);
                return operator;
            } else {
                try {
                    log.error("create tuya operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                } catch (JsonProcessingException e) {
                    log.error("create tuya operator failed, exception->", e);
                }
            }
        }
        if (protocol.getType().equals(DefaultTransport.TESLA_HTTP.getId())) {
            if (protocol instanceof TeslaHttpProtocol) {
                TeslaHttpOperator operator = TeslaHttpOperator.create((TeslaHttpProtocol) protocol);
                factoryMap.put(deviceId, operator);
                return operator;
            } else {
                try {
                    log.error("create tesla operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                } catch (JsonProcessingException e) {
                    log.error("create tesla operator failed, exception->", e);
                }
            }
        }
        // Reached for unknown type strings and for a mismatched protocol whose toJson failed.
        log.error("create operator failed, not support!");
        return null;
    }

    /**
     * Closes the device before removing it. An id with no cached operator does nothing.
     */
    public static void removeOperator(String deviceId) {
        if (factoryMap.get(deviceId) != null) {
            factoryMap.get(deviceId).closeDevice();
            factoryMap.remove(deviceId);
        }
    }
}
