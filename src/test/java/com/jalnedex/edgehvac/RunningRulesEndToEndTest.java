package com.jalnedex.edgehvac;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The running rules through the running program (EdgeHarness, the example bundle): the policies
 * acting on fresh-1 and hmi-1 (Modbus RTU stand-in) and hex-1 (Modbus TCP stand-in), the
 * auto-restart, the run and stop property sync, scene learning and the panel fan speed report.
 * The state carries over from test to test. The sleep window follows the clock and is left to the
 * rules' unit tests: every check here holds in the auto and the sleep scene alike.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RunningRulesEndToEndTest {

    private static EdgeHarness edge;
    private static String business;

    @BeforeAll
    static void start() throws Exception {
        edge = EdgeHarness.start();
        business = "reallinkiot/edge/" + edge.edgeId(60) + "/business";
        edge.await("system/stage", 90, "初始化系统成功");
    }

    @AfterAll
    static void stop() {
        if (edge != null) {
            edge.close();
        }
    }

    @Test
    @Order(1)
    void aProgramRestartedWhileOnComesBackOn() throws Exception {
        // switching on writes sclose=false, lmode and scenetype next to the start's closeSysAt
        switchOn("refrigeration");
        edge.restart();
        edge.await("systemstate/sync", 120, "\"systemSwitch\":true", "\"mode\":\"refrigeration\"");
    }

    @Test
    @Order(2)
    void coolingRulesActOnTheDevices() throws Exception {
        // fresh-1 at 28.5 degC, 65.2 %RH: dew point about 21 > 12, dehumidifying coil on;
        // hmi-1 at 27.4 degC, above its set-point + 1: cooling on
        awaitRtu("coil.3", true);
        awaitRtu("holding.13", 1);
        // hex-1 supplies 19.6 degC against 16: the PID opens the valve beyond its 20 % floor
        until(90, () -> (Integer) edge.tcpDevice().get("holding.10") > 20, "hex-1 wwwSetRate above 20");
        // 15.0 degC at 40 %RH: dew point below 12 - 2, coil off; below 18 - 2, reheat on
        edge.rtuDevice().set("input.0", "150");
        edge.rtuDevice().set("input.1", "400");
        awaitRtu("coil.3", false);
        awaitRtu("coil.4", true);
        edge.rtuDevice().set("input.10", "180");
        awaitRtu("holding.13", 0);
    }

    @Test
    @Order(3)
    void heatingRulesActOnTheDevices() throws Exception {
        // the mode change closes and reopens the devices: hmi-1 must come back on for its rule
        switchOn("heating");
        // supply air 20.0 degC below 26 - 3: coil on; room 18.0 degC below the set-point: radiant
        // heating on
        edge.rtuDevice().set("input.0", "200");
        awaitRtu("coil.3", true);
        awaitRtu("holding.14", 1);
    }

    @Test
    @Order(4)
    void aPanelFanSpeedChangeIsReported() {
        edge.rtuDevice().set("holding.2", "3");
        edge.await("systemstate/sync", 30, "\"fanSpeed\":\"highWind\"");
    }

    @Test
    @Order(5)
    void theRunSyncPutsBackWhatChangedBehindTheProgram() throws Exception {
        // fresh-1 set to refrigeration and its supply target to 30 at the unit: back to heating, 26
        edge.rtuDevice().set("holding.0", "1");
        edge.rtuDevice().set("holding.1", "30");
        awaitRtu("holding.0", 2);
        awaitRtu("holding.1", 26);
    }

    @Test
    @Order(6)
    void aPanelChangeIsLearnedIntoTheScene() throws Exception {
        // after the run sync, so the program's own writes of the heating start are all done
        edge.rtuDevice().set("holding.11", "23");
        until(30, () -> new ObjectMapper().readTree(edge.home().resolve("scene/hmi-1").toFile()).toString()
                .contains("\"tempSet\":23"), "hmi-1 set-point 23 in its scene data");
    }

    @Test
    @Order(7)
    void everyPanelOffSwitchesTheSystemOff() throws Exception {
        // hmi-1, the only panel, off for five minutes
        edge.forget();
        edge.rtuDevice().set("coil.10", "0");
        edge.await("systemstate/sync", 330, "\"systemSwitch\":false");
        // the stop phase follows: fresh-1 is switched off
        awaitRtu("coil.0", false);
        assertFalse(edge.seen("system/stage", "\"retCode\":-4"));
    }

    @Test
    @Order(8)
    void theStopSyncPutsBackWhatChangedBehindTheProgram() throws Exception {
        edge.rtuDevice().set("coil.0", "1");
        edge.rtuDevice().set("holding.14", "1");
        awaitRtu("coil.0", false);
        awaitRtu("holding.14", 0);
    }

    private static void switchOn(String mode) throws Exception {
        edge.publish(business, "{\"messageId\":\"" + mode + "\",\"content\":{\"systemSwitch\":true,\"mode\":\"" + mode + "\"}}");
        edge.await("business/reply", 20, "\"messageId\":\"" + mode + "\"", "\"retCode\":0");
    }

    private static void awaitRtu(String key, Object value) throws Exception {
        until(60, () -> value.equals(edge.rtuDevice().get(key)), "RTU stand-in " + key + " = " + value);
    }

    private static void until(long seconds, Callable<Boolean> done, String what) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not within " + seconds + " s: " + what + "\nprogram log (end):\n" + edge.logTail(40));
            }
            Thread.sleep(300);
        }
    }
}
