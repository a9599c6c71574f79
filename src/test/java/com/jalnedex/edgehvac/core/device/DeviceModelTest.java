/*
 * Builds a Device from one model JSON that has a property of each of the seven data types, with
 * the protocol type filled in per case. The tests check four things: product expands replace the
 * model's protocol wholesale with an upper-cased type; numeric reads apply scale then offset and
 * writes invert it; enums map a value to its key and a boolean array expands an integer into bits;
 * a capability write changes only its own bit field. Each test gets its own Device from the device
 * helper, so a value set in one test does not reach another.
 */
package com.jalnedex.edgehvac.core.device;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DeviceModelTest {

    // a model JSON as config/<modelId>.json holds it: one property of each data type
    private static final String MODEL = """
            {"name":"ahu","protocol":{"type":"%s","expands":{"host":"127.0.0.1"}},"expands":{},
             "functions":[],"events":[],"properties":[
              {"id":"suAirTemp","name":"t","accessMode":"r","remark":"","expands":{"scalingFactor":0.1,"b":-40},
               "dataType":{"type":"float","min":"-40","max":"80","step":"0.1","unit":"C"}},
              {"id":"mode","name":"m","accessMode":"rw","remark":"","dataType":{"type":"int","min":"0","max":"65535","step":"1","unit":""},
               "expands":{"scalingFactor":1.0,"b":5,"capabilities":[{"id":"fan","bitStart":4,"bitNum":4,"scalingFactor":1.0}]}},
              {"id":"switch","name":"s","accessMode":"rw","remark":"","expands":{},
               "dataType":{"type":"boolean","trueText":"on","trueValue":"1","falseText":"off","falseValue":"0"}},
              {"id":"label","name":"l","accessMode":"r","remark":"","expands":{},"dataType":{"type":"string","length":"16"}},
              {"id":"suAirSetFanSp","name":"f","accessMode":"rw","remark":"","expands":{},
               "dataType":{"type":"enum","elements":[{"key":"lowWind","value":"1"},{"key":"highWind","value":"3"}]}},
              {"id":"alarms","name":"a","accessMode":"r","remark":"","expands":{},
               "dataType":{"type":"array","elementType":{"type":"boolean","trueText":"","trueValue":"1","falseText":"","falseValue":"0"}}},
              {"id":"pos","name":"p","accessMode":"r","remark":"","expands":{},
               "dataType":{"type":"struct","props":[{"id":"x","name":"x","dataType":{"type":"int","min":"0","max":"9","step":"1","unit":""}}]}}
             ]}""";

    /**
     * Parses MODEL anew on each call and sets the id d1, so the tests hold separate
     * PropertyMetadata objects.
     */
    private static Device device(String protocolType) throws Exception {
        Device device = Device.of(new ObjectMapper().readTree(MODEL.formatted(protocolType)));
        device.setDeviceId("d1");
        return device;
    }

    /**
     * The pairs mix cases on purpose: "modbus_tcp" and "tesla_http" must come out as MODBUS_TCP
     * and TESLA_HTTP.
     */
    @ParameterizedTest
    @CsvSource({"modbus_tcp,MODBUS_RTU", "MODBUS_RTU,tesla_http", "MI_PY_UDP,TUYA_HTTP", "TUYA_HTTP,MI_PY_UDP", "TESLA_HTTP,MODBUS_TCP"})
    void productProtocolReplacesTheModelOne(String modelType, String productType) throws Exception {
        Device device = device(modelType);
        assertEquals(List.of("float", "int", "boolean", "string", "enum", "array", "struct"),
                device.getProperties().stream().map(p -> p.getMetaDataType().getType()).toList());
        assertEquals(modelType.toUpperCase(), device.getProtocol().get().getType());
        assertEquals("127.0.0.1", device.getProtocol().get().getExpands().get("host"));

        // as ReallinksEventBus.initDevicesFromJson attaches the product.json expands
        device.addExpand("modelId", "m1");
        // The product protocol carries port 1502 but no host, so the checks below show the model's
        // protocol map is replaced, not merged.
        device.addExpand("protocol", Map.of("type", productType, "port", 1502));
        device.addExpand("room", "r1");
        assertEquals(productType.toUpperCase(), device.getProtocol().get().getType());
        assertEquals(1502, device.getProtocol().get().getExpands().get("port"));
        assertNull(device.getProtocol().get().getExpands().get("host"));
        assertEquals("r1", device.getExpand("room").get());
        // The modelId added through addExpand is not readable as an expand afterwards, while room
        // is.
        assertEquals(false, device.getExpand("modelId").isPresent());
    }

    @Test
    void readAppliesScaleThenOffset() throws Exception {
        Device device = device("MODBUS_TCP");
        PropertyMetadata temp = device.getPropertyMetadataWithId("suAirTemp").get();
        PropertyMetadata mode = device.getPropertyMetadataWithId("mode").get();
        // as ExecuteIOTask.convertValue: raw * scalingFactor + b
        assertEquals(25.0f, read(temp, 650));
        assertEquals(305, read(mode, 300));
        // and the write is its inverse
        assertEquals(650.0f, temp.getScaleWriteValue(null, 25.0f));
        assertEquals(300, mode.getScaleWriteValue(null, 305));

        EnumType fanSpeed = (EnumType) device.getPropertyMetadataWithId("suAirSetFanSp").get().getMetaDataType();
        // Raw 3 converts to the element whose key is highWind, while "2" matches no element and
        // gives null.
        assertEquals("highWind", fanSpeed.getElementKey(fanSpeed.convert(null, null, 3)));
        assertNull(fanSpeed.getElementKey("2"));

        // an array of booleans takes one element per bit, most significant first
        ArrayType alarms = (ArrayType) device.getPropertyMetadataWithId("alarms").get().getMetaDataType();
        // 5 is binary 101, which gives three elements with no leading false padding.
        assertEquals(List.of(true, false, true), alarms.convert(null, null, 5));
    }

    private static Object read(PropertyMetadata property, Object raw) {
        // Passes the property's own scalingFactor and b expands, looked up by their ExpandType
        // names, to the NumberType conversion.
        return ((NumberType<?>) property.getMetaDataType()).convert(property.getExpands().get(ExpandType.SCALINGFACTOR.getName()),
                property.getExpands().get(ExpandType.B.getName()), raw);
    }

    @Test
    void capabilityWriteReplacesOnlyItsBits() throws Exception {
        PropertyMetadata mode = device("MODBUS_TCP").getPropertyMetadataWithId("mode").get();
        // The current value 0x0F0F has bits 4..7 clear and every other nibble set, so any change
        // outside the fan field would show.
        mode.setValue(0x0F0F);
        // bits 4..7 take (value - b) / scalingFactor, cut to 4 bits; the other bits keep the current value
        assertEquals(0x0F5F, mode.getScaleWriteValue("fan", 10));
        // (20 - 5) / 1.0 = 15 fills all 4 bits exactly, giving 0x0FFF.
        assertEquals(0x0FFF, mode.getScaleWriteValue("fan", 20));
    }
}
