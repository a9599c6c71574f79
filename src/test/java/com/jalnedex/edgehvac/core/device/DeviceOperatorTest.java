/*
 * Checks that each protocol operator, made by its create factory from the protocol that Device.of
 * parses out of a model JSON, reads values with batchRead and writes one with control against a
 * local server the test starts. The device and property helpers build that JSON from the INT,
 * FLOAT and BOOL data types and each protocol's addressing expands, and prop looks a parsed
 * property back up by id. Servers are stopped in finally, and the two HTTP tests point the program
 * at their server through a system property that is cleared there too.
 */
package com.jalnedex.edgehvac.core.device;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;
import org.junit.jupiter.api.Test;
import standin.MipySidecar;
import standin.ModbusTcpDevice;
import standin.TuyaCloud;
import standin.VehicleApi;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Each operator, made by create(protocol) from a model's protocol, reads its stand-in's values and
 * changes the stand-in's state.
 */
class DeviceOperatorTest {

    /**
     * A device from a model JSON as the program builds it: protocol {type, expands}, properties with
     * dataType and expands. Quotes may be written as ' here.
     */
    static Device device(String deviceId, String protocol, String properties, String expands) throws Exception {
        // The model wraps the given protocol, expands and properties with empty functions and
        // events lists, written with single quotes so it fits in Java literals.
        String json = "{'name':'m','protocol':" + protocol + ",'expands':" + expands + ",'functions':[],'events':[],'properties':[" + properties + "]}";
        // Every single quote becomes a double quote before parsing, so no value here may itself
        // contain an apostrophe.
        Device device = Device.of(new ObjectMapper().readTree(json.replace('\'', '"')));
        // The model carries no device id; the Tuya test relies on this id matching a device key in
        // the cloud's seed.
        device.setDeviceId(deviceId);
        return device;
    }

    static String property(String id, String dataType, String expands) {
        return "{'id':'" + id + "','name':'" + id + "','accessMode':'rw','remark':'','dataType':" + dataType + ",'expands':" + expands + "}";
    }

    static final String INT = "{'type':'int','min':'0','max':'1000','step':'1','unit':''}";
    static final String FLOAT = "{'type':'float','min':'0','max':'100','step':'0.5','unit':''}";
    /**
     * true maps to "1" and false to "0", so the seeded coil value 1 reads back as true.
     */
    static final String BOOL = "{'type':'boolean','trueText':'on','trueValue':'1','falseText':'off','falseValue':'0'}";

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed on return so a
     * server started afterwards can take the number, and when none is started the port refuses
     * connections.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static PropertyMetadata prop(Device device, String id) {
        // get() throws NoSuchElementException for an unknown id, so a misspelled id fails at
        // lookup.
        return device.getPropertyMetadataWithId(id).get();
    }

    @Test
    void modbusTcpReadsRegistersAndCoilsAndWrites() throws Exception {
        int port = freePort();
        // Keys name a table and an address; registers 20 and 21 are left unset and read as 0,
        // which the energy check counts on.
        Properties seed = new Properties();
        seed.setProperty("holding.10", "215");
        seed.setProperty("coil.0", "1");
        seed.setProperty("holding.22", "1");
        seed.setProperty("holding.23", "2");
        ModbusTcpDevice slave = ModbusTcpDevice.start(port, seed);
        try {
            // The read and write flags are Modbus function codes: 3 reads holding registers, 1
            // reads coils, 6 writes one register and 5 one coil; energy has no writeFlag and spans
            // four registers from address 20.
            Device device = device("m1", "{'type':'modbus_tcp','expands':{'host':'127.0.0.1','port':" + port + ",'slaveId':1}}",
                    property("tempSet", INT, "{'readFlag':3,'writeFlag':6,'registerAddress':10,'registerNumber':1,'swapByte':false}") + ","
                            + property("switch", BOOL, "{'readFlag':1,'writeFlag':5,'registerAddress':0}") + ","
                            + property("energy", INT, "{'readFlag':3,'registerAddress':20,'registerNumber':4,'swapByte':false}"), "{}");
            ModbusTcpOperator operator = ModbusTcpOperator.create((ModbusTcpProtocol) device.getProtocol().get());

            // batchRead returns a map keyed by property id with typed values: an Integer for one
            // register, a Boolean for a coil and a Long for four registers.
            Map<?, ?> values = (Map<?, ?>) operator.batchRead(device, device.getProperties());
            assertEquals(215, values.get("tempSet"));
            assertEquals(true, values.get("switch"));
            // four registers, high word first: 0, 0, 1, 2
            assertEquals(65538L, values.get("energy"));

            operator.control(device, prop(device, "tempSet"), 230);
            operator.control(device, prop(device, "switch"), false);
            // Both writes are checked on the slave's own state rather than read back through the
            // operator.
            assertEquals(230, slave.get("holding.10"));
            assertEquals(false, slave.get("coil.0"));
        } finally {
            slave.stop();
        }
    }

    @Test
    void modbusTcpRefusedIsConnectException() throws Exception {
        // No server is started on this port, so the operator's connection is refused.
        Device device = device("m2", "{'type':'modbus_tcp','expands':{'host':'127.0.0.1','port':" + freePort() + ",'slaveId':1}}",
                property("tempSet", INT, "{'readFlag':3,'registerAddress':10,'registerNumber':1,'swapByte':false}"), "{}");
        ModbusTcpOperator operator = ModbusTcpOperator.create((ModbusTcpProtocol) device.getProtocol().get());
        // A refused connection has to surface as the core ConnectException, not as a plain socket
        // error.
        assertThrows(ConnectException.class, () -> operator.batchRead(device, device.getProperties()));
    }

    @Test
    void mipyGatewayReadsAndWritesThroughSidecar() throws Exception {
        // The sidecar keeps gateway state keyed by ip on a fixed port; this gateway's light starts
        // at brightness 40.
        MipySidecar sidecar = MipySidecar.start(9988, "{\"127.0.0.1\":{\"alarm\":{\"status\":\"off\"},\"light\":{\"is_on\":true,\"brightness\":40,\"rgb\":\"ffffff\"}}}");
        try {
            // The property addresses the gateway by func light and sid brightness and writes
            // through method set_brightness; the category lumi.gateway sits in the device's own
            // expands, not the protocol's.
            Device device = device("x1", "{'type':'mi_py_udp','expands':{'ip':'127.0.0.1','token':'tok'}}",
                    property("brightness", INT, "{'sid':'brightness','func':'light','method':'set_brightness','scalingFactor':1.0}"),
                    "{'category':'lumi.gateway'}");
            MIPYUdpOperator operator = MIPYUdpOperator.create((MIPYUdpProtocol) device.getProtocol().get());
            // The device-level expands, including that category, are handed to the operator before
            // any read.
            operator.setExpands(device.getExpands());

            Map<?, ?> values = (Map<?, ?>) operator.batchRead(device, device.getProperties());
            assertEquals(40, values.get("brightness"));

            operator.control(device, prop(device, "brightness"), 70);
            assertEquals(70, sidecar.gateway("127.0.0.1").path("light").path("brightness").asInt());
        } finally {
            sidecar.stop();
        }
    }

    @Test
    void teslaReadsCarStateAndPostsCommand() throws Exception {
        int port = freePort();
        // The vehicle API is seeded with car 42, whose climate_state both the reads and the
        // command use.
        VehicleApi api = VehicleApi.start(port, "{\"cars\":{\"42\":{\"climate_state\":{\"inside_temp\":19.5,\"driver_temp_setting\":21.0}}}}");
        System.setProperty("edgehvac.vehicleApiUrl", "http://127.0.0.1:" + port);
        try {
            // insideTemp is read-only through rFieldName; driverTemp also names a wFieldName and
            // the command path its write posts to.
            Device device = device("car1", "{'type':'tesla_http','expands':{'token':'tk','carId':'42'}}",
                    property("insideTemp", FLOAT, "{'rFieldName':'inside_temp'}") + ","
                            + property("driverTemp", FLOAT, "{'rFieldName':'driver_temp_setting','wFieldName':'driver_temp_setting','path':'command/set_temps'}"), "{}");
            TeslaHttpOperator operator = TeslaHttpOperator.create((TeslaHttpProtocol) device.getProtocol().get());

            Map<?, ?> values = (Map<?, ?>) operator.batchRead(device, device.getProperties());
            assertEquals(19.5, values.get("insideTemp"));

            operator.control(device, prop(device, "driverTemp"), 23.5);
            // The command lands in the car's climate_state, so the posted 23.5 replaces the seeded
            // 21.0.
            assertEquals(23.5, api.car("42").path("climate_state").path("driver_temp_setting").asDouble());
        } finally {
            System.clearProperty("edgehvac.vehicleApiUrl");
            api.stop();
        }
    }

    @Test
    void tuyaReadsStatusAndSendsCommandSigned() throws Exception {
        int port = freePort();
        // The cloud knows client cid with secret sec, the same pair the protocol expands carry,
        // and a device tuya1 matching the deviceId.
        TuyaCloud cloud = TuyaCloud.start(port, "{\"clients\":{\"cid\":\"sec\"},\"devices\":{\"tuya1\":{\"temp_set\":22,\"switch\":true}}}");
        System.setProperty("edgehvac.tuyaApiUrl", "http://127.0.0.1:" + port);
        try {
            Device device = device("tuya1", "{'type':'tuya_http','expands':{'clientId':'cid','secret':'sec'}}",
                    property("tempSet", INT, "{'rFieldName':'temp_set','wFieldName':'temp_set'}"), "{}");
            TuyaHttpOperator operator = TuyaHttpOperator.create((TuyaHttpProtocol) device.getProtocol().get());

            Map<?, ?> values = (Map<?, ?>) operator.batchRead(device, device.getProperties());
            assertEquals(22, values.get("tempSet"));

            operator.control(device, prop(device, "tempSet"), 25);
            assertEquals(25, cloud.device("tuya1").path("temp_set").asInt());
        } finally {
            System.clearProperty("edgehvac.tuyaApiUrl");
            cloud.stop();
        }
    }
}
