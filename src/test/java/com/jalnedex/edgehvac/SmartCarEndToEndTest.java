/*
 * Drives the running program through one EdgeHarness over MQTT topics under the edge prefix, in a
 * fixed order where each test builds on the state the previous one left. Car scene settings are
 * written first, then the leave-home scene switches the system on, starts the car climate and
 * opens the garage. The car's position is then moved so that go-home returns the system to auto,
 * and finally the spray plug follows the host outside temperature and stops with the system.
 * Checks read the program's scene file, the vehicle and Tuya device state and the MIPY plug props,
 * polling through until.
 */
package com.jalnedex.edgehvac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The car scenes, go-home, and the spray cycle with its stop, through the running program
 * (EdgeHarness, the example bundle): car-1 (vehicle API), garage-1 (Tuya), spray-1 (MIPY plug
 * bound to host-1's outside temperature).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartCarEndToEndTest {

    /**
     * Started once for the whole class, so the ordered tests share its devices, files and system
     * state.
     */
    private static EdgeHarness edge;
    private static String prefix;

    @BeforeAll
    static void start() throws Exception {
        edge = EdgeHarness.start();
        // Every topic this class publishes to (smartcar, business) hangs off this prefix.
        prefix = "reallinkiot/edge/" + edge.edgeId(60) + "/";
        edge.await("system/stage", 90, "初始化系统成功");
        // The first test addresses car-1, so it must be online before any scene message is sent.
        edge.await("online", 60, "\"deviceId\":\"car-1\"");
    }

    @AfterAll
    static void stop() {
        if (edge != null) {
            edge.close();
        }
    }

    @Test
    @Order(1)
    void carMessagesChangeTheCarScenes() throws Exception {
        // Turns both scenes on; the update that follows sets leaveHome's mainSetTemperature to 20,
        // which the next test expects as the car's driver temperature.
        edge.publish(prefix + "smartcar", "{\"messageId\":\"c1\",\"type\":\"scene\",\"subType\":\"control\","
                + "\"content\":{\"deviceId\":\"car-1\",\"goHome\":true,\"leaveHome\":true}}");
        edge.await("smartcar/reply", 20, "\"messageId\":\"c1\"", "\"retCode\":0");
        edge.publish(prefix + "smartcar", "{\"messageId\":\"c2\",\"type\":\"scene\",\"subType\":\"update\","
                + "\"content\":{\"deviceId\":\"car-1\",\"sType\":\"leaveHome\"},\"params\":{\"mainSetTemperature\":20}}");
        edge.await("smartcar/reply", 20, "\"messageId\":\"c2\"", "\"retCode\":0");
        // Read from the scene file after both replies, so this checks what the program persisted,
        // not the replies.
        assertEquals(true, carScene("goHome").path("status").asBoolean());
        assertEquals(true, carScene("leaveHome").path("status").asBoolean());
        assertEquals(20, carScene("leaveHome").path("mainSetTemperature").asInt());
    }

    @Test
    @Order(2)
    void leaveHomeStartsTheCarClimateAndOpensTheGarage() throws Exception {
        // The system is switched on in refrigeration before the scene change, and leave-home is
        // confirmed by the state sync.
        edge.publish(prefix + "business", "{\"messageId\":\"b1\",\"content\":{\"systemSwitch\":true,\"mode\":\"refrigeration\"}}");
        edge.await("business/reply", 20, "\"messageId\":\"b1\"");
        edge.publish(prefix + "business", "{\"messageId\":\"b2\",\"content\":{\"scene\":\"leaveHome\"}}");
        edge.await("systemstate/sync", 20, "\"scene\":\"leaveHome\"");
        JsonNode car = edge.vehicle().car("1001");
        // The 20 here is the mainSetTemperature written to the leaveHome scene by the first test.
        until(30, () -> car.get("climate_state").get("is_climate_on").asBoolean()
                && car.get("climate_state").get("driver_temp_setting").asDouble() == 20.0, "car climate on at 20");
        until(30, () -> edge.tuya().device("garage-1").get("switch_1").asBoolean(), "garage door open");
    }

    @Test
    @Order(4)
    void goHomeSwitchesBackToAutoAsTheCarApproaches() throws Exception {
        edge.forget();
        ObjectNode drive = (ObjectNode) edge.vehicle().car("1001").get("drive_state");
        // The program keeps two decimals of a float property (about 1 km here; product.json
        // edge.location is 31.2304/121.4737): the car (speed 8 in product.json) stays at 1.3 km
        // for the ten samples CarPolicy takes, one every 5 s, then comes closer (0.36 km).
        drive.put("latitude", 31.23).put("longitude", 121.46);
        // Ten samples at one every 5 s take 50 s, so 65 s leaves a 15 s margin before the car
        // moves closer.
        Thread.sleep(65_000);
        drive.put("longitude", 121.47);
        // At 121.47 the car is about 0.36 km away, and the auto scene must follow within 20 s.
        edge.await("systemstate/sync", 20, "\"scene\":\"auto\"");
    }

    @Test
    @Order(5)
    void sprayFollowsTheHostOutsideTemperatureAndStopsWithTheSystem() throws Exception {
        JsonNode plug = edge.mipy().gateway("127.0.0.1").get("subDevices").get(0).get("props");
        // Raw 425 reads as 42.5 degC outside temperature, the value the spray rule reacts to.
        edge.tcpDevice().set("input.1", "425");
        until(40, () -> "on".equals(plug.get("status").asText()), "spray-1 on at 42.5");
        // well before the 30 s spraying pause
        edge.publish(prefix + "business", "{\"messageId\":\"b3\",\"content\":{\"systemSwitch\":false}}");
        // The switch-off is sent well inside the 30 s pause, so the plug going off is due to the
        // stop and not to the cycle.
        until(15, () -> "off".equals(plug.get("status").asText()), "spray-1 off when the system stops");
    }

    /** the params of the car-1 scene of this sceneType in the program's scene file */
    private static JsonNode carScene(String sceneType) throws Exception {
        // Walks sceneContent and returns the params of the first entry whose params.sceneType
        // matches, failing the test if none does.
        for (JsonNode scene : new ObjectMapper().readTree(Files.readString(edge.home().resolve("scene/car-1"))).get("sceneContent")) {
            if (sceneType.equals(scene.path("params").path("sceneType").asText())) {
                return scene.get("params");
            }
        }
        throw new AssertionError("no " + sceneType + " scene for car-1");
    }

    private static void until(long seconds, BooleanSupplier done, String what) {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        // The condition is checked before the deadline, so one that holds at the last moment still
        // passes; on timeout the message carries the last 40 log lines.
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, what + " not seen within " + seconds + " s\n" + edge.logTail(40));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so that until can be called from lambdas
                // without a throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
