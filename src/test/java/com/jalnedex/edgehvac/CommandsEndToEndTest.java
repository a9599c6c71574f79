package com.jalnedex.edgehvac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The MQTT commands (business, properties write and read, debug), the LAN discovery answer, the
 * reconnect after a broker restart and the connect once a broker unreachable at the start is named
 * again, through the running program and the device stand-ins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsEndToEndTest {

    private static EdgeHarness edge;
    private static String edgeId;

    @BeforeAll
    static void start() throws Exception {
        edge = EdgeHarness.start();
        // The edge id is read from the topic of the first system/stage message, allowing up to 60
        // s.
        edgeId = edge.edgeId(60);
        // The tests start only after the program reports a finished start and has reported
        // properties of both host-1 and fresh-1, so these devices are already being polled.
        edge.await("system/stage", 90, "初始化系统成功");
        edge.await("properties/report", 60, "\"deviceId\":\"host-1\"");
        edge.await("properties/report", 60, "\"deviceId\":\"fresh-1\"");
    }

    @AfterAll
    static void stop() {
        // edge stays null when start fails, because the harness then closes itself and rethrows.
        if (edge != null) {
            edge.close();
        }
    }

    @Test
    @Order(1)
    void writesAndReadsDeviceProperties() throws Exception {
        // ctrlWord-fanStage: the capability's bits 4..7 of the control word, bit 0 (seeded 1) kept
        edge.publish(deviceTopic("properties/write"),
                "{\"messageId\":\"w1\",\"deviceId\":\"host-1\",\"properties\":{\"suTarTemp\":30,\"ctrlWord-fanStage\":3}}");
        edge.await("properties/write/reply", 30, "\"messageId\":\"w1\"", "\"suTarTemp\":30", "\"retCode\":0");
        edge.await("properties/write/reply", 30, "\"messageId\":\"w1\"", "\"ctrlWord\":3", "\"retCode\":0");
        // 3 << 4 is 48, and the seeded bit 0 adds 1, so holding register 3 must read 49.
        until("host-1 suTarTemp 30, ctrlWord 3 << 4 | 1", () -> tcp("holding.1", 30) && tcp("holding.3", 49));

        edge.publish(deviceTopic("properties/read"),
                "{\"messageId\":\"r1\",\"deviceId\":\"host-1\",\"properties\":[\"suTarTemp\",\"outsideTemp\",\"ctrlWord\"]}");
        // The read reply carries the values just written, the full control word 49, and 31.5 taken
        // from the device, since no test writes outsideTemp.
        edge.await("properties/read/reply", 30, "\"messageId\":\"r1\"", "\"suTarTemp\":30", "\"outsideTemp\":31.5", "\"ctrlWord\":49");
    }

    @Test
    @Order(2)
    void businessSwitchesModesScenesAndFanSpeed() throws Exception {
        business("b1", "{\"systemSwitch\":true,\"mode\":\"heating\"}", "\"systemSwitch\":true", "\"mode\":\"heating\"");
        // host-1: mode heating, on, supply/return 45/40; fresh-1: mode heating, supply air 26
        until("heating written to host-1 and fresh-1", () -> tcp("holding.0", 2) && tcp("coil.0", true)
                && tcp("holding.1", 45) && tcp("holding.2", 40) && rtu("holding.0", 2) && rtu("holding.1", 26));

        // Switching mode while on: host-1 moves to mode 1 with supply water 7, and fresh-1 to mode
        // 1 with supply air 18.
        business("b2", "{\"systemSwitch\":true,\"mode\":\"refrigeration\"}", "\"mode\":\"refrigeration\"");
        until("refrigeration written after the restart", () -> tcp("holding.0", 1) && tcp("coil.0", true)
                && tcp("holding.1", 7) && rtu("holding.0", 1) && rtu("holding.1", 18));

        // leave home: supply water 7 + 5, fresh air fan lowWind, return air damper open
        business("b3", "{\"scene\":\"leaveHome\"}", "\"scene\":\"leaveHome\"");
        // Leaving home raises the supply water setpoint from 7 to 12, sets fresh-1's fan register
        // to 1 and turns the damper coil on.
        until("leave-home scene", () -> tcp("holding.1", 12) && rtu("holding.2", 1) && rtu("coil.2", true));
        business("b4", "{\"scene\":\"auto\"}", "\"scene\":\"auto\"");
        // Auto undoes each leave-home change: setpoint 7, fan register 2, damper coil off.
        until("auto scene", () -> tcp("holding.1", 7) && rtu("holding.2", 2) && rtu("coil.2", false));

        business("b5", "{\"fanSpeed\":\"highWind\"}", "\"fanSpeed\":\"highWind\"");
        until("fresh-1 fan highWind", () -> rtu("holding.2", 3));

        business("b6", "{\"systemSwitch\":false}", "\"systemSwitch\":false");
        // Switching the system off clears the on coil of both units.
        until("host-1 and fresh-1 off", () -> tcp("coil.0", false) && rtu("coil.0", false));

        // systemSwitch given as the string "true" rather than a boolean is answered with retCode
        // -6, so no state sync is awaited.
        edge.publish(edgeTopic("business"), "{\"messageId\":\"b7\",\"content\":{\"systemSwitch\":\"true\",\"mode\":\"heating\"}}");
        edge.await("business/reply", 30, "\"messageId\":\"b7\"", "\"retCode\":-6");
    }

    @Test
    @Order(3)
    void debugAddsDeletesAndReaddressesADevice() throws Exception {
        String hex2 = "{\"deviceId\":\"hex-2\",\"deviceName\":\"second station\",\"deviceSecret\":\"s\",\"expands\":{\"modelId\":\"hvac-hex\","
                + "\"protocol\":{\"type\":\"MODBUS_TCP\",\"host\":\"127.0.0.1\",\"port\":%d,\"slaveId\":3}}}";
        debug("d1", "addDevices", String.format(hex2, 15020));
        edge.await("properties/report", 30, "\"deviceId\":\"hex-2\"", "\"suTemp\":19.6");
        edge.await("online", 30, "\"deviceId\":\"hex-2\"");
        // The added device must also be stored in config/product.json with its port.
        assertTrue(productEntry("hex-2").contains("\"port\":15020"));

        debug("d2", "deleteDevices", "{\"deviceId\":\"hex-2\"}");
        // The entry is gone from product.json as soon as the delete reply has arrived.
        assertNull(productEntry("hex-2"));
        // hex-2 reads the stand-in's registers as hex-1 does: a new valve opening is no longer reported for it
        edge.forget();
        edge.publish(deviceTopic("properties/write"), "{\"messageId\":\"w2\",\"deviceId\":\"hex-1\",\"properties\":{\"wwwSetRate\":55}}");
        edge.await("properties/write/reply", 30, "\"messageId\":\"w2\"", "\"retCode\":0");
        // The 3 s leave time for any report of hex-2 after the new valve opening; one would mean
        // the deleted device is still polled.
        Thread.sleep(3000);
        assertFalse(edge.seen("properties/report", "\"deviceId\":\"hex-2\""));

        // added again at the powered-down address (no operator left over from the live one), then moved there
        debug("d3", "addDevices", String.format(hex2, 15021));
        // Nothing answers at 15021, so hex-2 is reported offline; moving it to 15020 must bring it
        // online and store the new port.
        edge.await("offline", 30, "\"deviceId\":\"hex-2\"");
        debug("d4", "updateDevice", String.format(hex2, 15020));
        edge.await("online", 30, "\"deviceId\":\"hex-2\"");
        assertTrue(productEntry("hex-2").contains("\"port\":15020"));
    }

    @Test
    @Order(4)
    void answersLanDiscoveryWithTheEdgeId() throws Exception {
        // An ephemeral loopback port is bound and named in the "port:" request to 8090; receive
        // fails after 10 s without an answer.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(10_000);
            byte[] ask = ("port:" + socket.getLocalPort()).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), 8090));
            // The 128-byte buffer truncates a longer answer, which would then fail the comparison.
            DatagramPacket answer = new DatagramPacket(new byte[128], 128);
            socket.receive(answer);
            assertEquals("id:" + edgeId, new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    @Order(5)
    void reReportsEveryDeviceAfterTheBrokerRestarts() throws Exception {
        edge.restartBroker();
        for (String device : new String[]{"host-1", "fresh-1", "hex-1", "hmi-1", "spray-1", "light-1", "garage-1", "car-1"}) {
            edge.await("online", 30, "\"deviceId\":\"" + device + "\"");
        }
        // host-2 must be reported offline again after the broker comes back, not online.
        edge.await("offline", 30, "\"deviceId\":\"host-2\"");
    }

    @Test
    @Order(6)
    void connectsOnceTheBrokerIsReachableAfterTheStart() throws Exception {
        // For 15 s the cloud hands out a closed broker port; the device sync and host-1 coming
        // online afterwards show the program reached the real broker once its config named the
        // real cloud again.
        edge.restartWithBrokerUnreachable(15);
        edge.await("devices/sync", 60);
        edge.await("online", 60, "\"deviceId\":\"host-1\"");
    }

    private static void business(String messageId, String content, String... state) throws Exception {
        // Clearing the recorded messages first means the awaits below match only this command's
        // reply and sync, not an older message with the same text.
        edge.forget();
        edge.publish(edgeTopic("business"), "{\"messageId\":\"" + messageId + "\",\"content\":" + content + "}");
        edge.await("business/reply", 30, "\"messageId\":\"" + messageId + "\"", "\"retCode\":0");
        // state holds the fragments the synced system state must contain.
        edge.await("systemstate/sync", 30, state);
    }

    private static void debug(String messageId, String type, String device) throws Exception {
        // The device JSON becomes the single heatExchange entry of the debug content.
        edge.publish(edgeTopic("debug"), "{\"messageId\":\"" + messageId + "\",\"debugType\":\"" + type + "\",\"content\":{\"heatExchange\":[" + device + "]}}");
        edge.await("debug/reply", 30, "\"messageId\":\"" + messageId + "\"", "\"retCode\":0");
    }

    /** the heatExchange entry of the program's config/product.json, null when there is none */
    private static String productEntry(String deviceId) throws Exception {
        // path yields a missing node rather than null, so a file without heatExchange loops zero
        // times and returns null.
        for (JsonNode device : new ObjectMapper().readTree(edge.home().resolve("config/product.json").toFile()).path("heatExchange")) {
            if (device.path("deviceId").asText().equals(deviceId)) {
                return device.toString();
            }
        }
        return null;
    }

    private static String edgeTopic(String suffix) {
        return "reallinkiot/edge/" + edgeId + "/" + suffix;
    }

    private static String deviceTopic(String suffix) {
        return "reallinkiot/devices/" + edgeId + "/" + suffix;
    }

    private static boolean tcp(String key, Object value) throws Exception {
        return value.equals(edge.tcpDevice().get(key));
    }

    private static boolean rtu(String key, Object value) throws Exception {
        return value.equals(edge.rtuDevice().get(key));
    }

    /**
     * Waits up to 40 s for the stand-ins to show what the program wrote, then a second more for the
     * program to take in the device's answer to its last write.
     */
    private static void until(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 40_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("not seen within 40 s: " + what + "\nprogram log (end):\n" + edge.logTail(60));
            }
            Thread.sleep(200);
        }
        Thread.sleep(1000);
    }
}
