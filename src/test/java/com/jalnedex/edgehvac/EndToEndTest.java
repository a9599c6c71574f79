package com.jalnedex.edgehvac;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program against the stand-ins of its hosts (EdgeHarness, the example bundle): it gets its
 * broker from the cloud, syncs the product, and polls one device of every protocol.
 */
class EndToEndTest {

    private static EdgeHarness edge;

    @BeforeAll
    static void start() throws Exception {
        edge = EdgeHarness.start();
    }

    @AfterAll
    static void stop() {
        if (edge != null) {
            edge.close();
        }
    }

    @Test
    void syncsTheProductFromTheCloud() {
        edge.await("system/stage", 60, "连接云服务成功");
        edge.await("devices/sync", 60);
        edge.await("system/stage", 90, "初始化系统成功");
        assertTrue(edge.cloud().getServed().contains("/product.zip"));
        assertTrue(Files.isRegularFile(edge.home().resolve("config/product.json")));
        // the car's model is not in the zip: it comes through the model download address
        assertTrue(edge.cloud().getServed().contains("/jsons/vehicle-car.json"));
        assertTrue(Files.isRegularFile(edge.home().resolve("config/vehicle-car.json")));
    }

    @Test
    void reportsADeviceOfEveryProtocolAndTheDownHostOffline() {
        // one device a protocol, each with a seeded value as the model converts it
        String[][] reports = {
                {"host-1", "\"outsideTemp\":31.5"},    // Modbus TCP, input register 315 x 0.1
                {"fresh-1", "\"suAirHumi\":65.2"},     // Modbus RTU over the socat pair
                {"spray-1", "\"switch\":false"},       // MIPY sidecar, gateway sub-device
                {"garage-1", "\"switch\":false"},      // Tuya cloud
                {"car-1", "\"batteryLevel\":76"}};     // vehicle API
        for (String[] report : reports) {
            String device = "\"deviceId\":\"" + report[0] + "\"";
            edge.await("properties/report", 90, device, report[1]);
            edge.await("online", 30, device);
        }
        edge.await("offline", 60, "\"deviceId\":\"host-2\"");
    }
}
