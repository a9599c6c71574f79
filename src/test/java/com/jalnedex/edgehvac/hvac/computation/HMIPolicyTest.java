/*
 * Runs HMIPolicy through the running engine one runningTick at a time over terminals in the HMI
 * controller, checking the exact writes of each tick. The dead-band test pairs an idle and a busy
 * terminal at the same temperature; the dew-point test moves dewPoint around a reference of 18
 * taken from one of three sources. The auto-off test back-dates the policy's timeStamp, then calls
 * the bus's own phase steps by reflection to follow the shutdown into the stop phase.
 */
package com.jalnedex.edgehvac.hvac.computation;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.rule.action.HMIPolicy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.lang.reflect.Method;
import java.util.List;

import static com.jalnedex.edgehvac.hvac.computation.RuleRig.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * HMIPolicy as the running engine runs it: the room-temperature dead band, the dew-point lock and
 * the auto-off.
 */
class HMIPolicyTest {

    /**
     * Properties of a terminal, split on spaces into the "id:type" form RuleRig.device takes.
     */
    private static final String TERMINAL = "temperature:float tempSet:int switch:bool coEquipStat:int heEquipStat:int";

    @AfterEach
    void tearDown() throws Exception {
        clean();
    }

    // idle's equipment is off (0), busy's on (1); both read the same temperature against tempSet 26
    @ParameterizedTest
    @CsvSource({
            "REFRIGERATION, radiant, 26.5, idle.coEquipStat=1",
            "REFRIGERATION, radiant, 26.4, ''",
            "REFRIGERATION, radiant, 25.5, busy.coEquipStat=0",
            "REFRIGERATION, fan, 26.9, ''",
            "REFRIGERATION, fan, 27, idle.coEquipStat=1",
            "REFRIGERATION, fan, 25.1, ''",
            "HEATING, radiant, 26.5, busy.heEquipStat=0",
            "HEATING, radiant, 25.5, idle.heEquipStat=1",
            "HEATING, fan, 25.1, ''",
            "HEATING, fan, 25, idle.heEquipStat=1"})
    void roomTemperatureDeadBand(ModeType mode, String equipType, float temperature, String expected) throws Exception {
        // Against tempSet 26, radiant cooling switches on from 26.5 and off at 25.5, fan cooling
        // on from 27 with no switch-off at 25.1; heating mirrors it, radiant off at 26.5 and on at
        // 25.5, fan on at 25; '' means no write.
        install(mode);
        String types = "{'coEquipType':'" + equipType + "','heEquipType':'" + equipType + "'}";
        for (String id : List.of("idle", "busy")) {
            Device device = device(ReallinksEventBus.hmiController, id, types, TERMINAL.split(" "));
            // idle starts with both equipment stats 0 and busy with 1, so only a change of state
            // shows up as a write.
            int stat = id.equals("idle") ? 0 : 1;
            set(device, "temperature", temperature, "tempSet", 26, "switch", true, "coEquipStat", stat, "heEquipStat", stat);
        }
        runningTick();
        assertEquals(expected, writes());
    }

    // the reference temperature (18) is the device's boardTemp, else the energy or (bound) the hex supply
    @ParameterizedTest
    @ValueSource(strings = {"board", "energy", "hex"})
    void dewPointLocksRadiantCooling(String reference) throws Exception {
        install(ModeType.REFRIGERATION);
        // bind names "x" only for the hex source, and only the board source gets a boardTemp
        // property.
        Device r = device(ReallinksEventBus.hmiController, "r",
                "{'coEquipType':'radiant','heEquipType':'radiant','bind':'" + (reference.equals("hex") ? "x" : "") + "'}",
                (TERMINAL + (reference.equals("board") ? " dewPoint:float boardTemp:float" : " dewPoint:float")).split(" "));
        set(r, "temperature", 30f, "tempSet", 26, "switch", true, "coEquipStat", 0);
        // The reference is set to 18 on whichever source the case uses.
        if (reference.equals("board")) {
            set(r, "boardTemp", 18f);
        } else {
            set(device(reference.equals("hex") ? ReallinksEventBus.hexController : ReallinksEventBus.energyController,
                    "supply", "{}", "suTemp:float"), "suTemp", 18f);
        }
        // locks above 18 - 1, releases below 18 - 1.5; while locked the band does not switch it on
        for (String step : List.of("17.0 r.coEquipStat=1", "17.1 r.coEquipStat=0", "16.5 ", "16.4 r.coEquipStat=1")) {
            set(r, "dewPoint", Float.valueOf(step.split(" ")[0]));
            // 17.0 is not above 17 so cooling switches on; 17.1 locks and switches it off; 16.5 is
            // not below 16.5 so it stays locked with no write; 16.4 releases and switches on
            // again.
            runningTick();
            assertEquals(step.substring(step.indexOf(' ') + 1), writes(), "dew point " + step);
        }
        // locked again, then heating: the lock guards cooling only
        set(r, "dewPoint", 17.1f);
        runningTick();
        assertEquals("r.coEquipStat=0", writes());
        // In heating at 20 against 26 the still-locked terminal switches its heating on.
        ReallinksEventBus.setModeType(ModeType.HEATING);
        set(r, "temperature", 20f);
        runningTick();
        assertEquals("r.heEquipStat=1", writes());
    }

    @Test
    void allTerminalsOffForFiveMinutesSwitchesTheSystemOff() throws Exception {
        install(ModeType.HEATING);
        ReallinksEventBus.setScene(SceneType.LEAVEHOME);
        long start = System.currentTimeMillis();
        // as the program leaves the file while it runs
        writeTemp("sclose", "false", "lmode", "heating", "scenetype", "leaveHome", "closeSysAt", String.valueOf(start));
        // The bus's own closeSysAt matches the file's stamp.
        setField(ReallinksEventBus.class, "closeSysAt", start);
        Device p = device(ReallinksEventBus.hmiController, "p", "{}", "switch:bool");
        set(device(ReallinksEventBus.hmiController, "q", "{}", "switch:bool"), "switch", false);
        set(p, "switch", false);
        HMIPolicy policy = policy(HMIPolicy.class);

        // Back-dating timeStamp by 290 s is under the five minutes, so this tick leaves the system
        // on.
        setField(policy, "timeStamp", start - 290_000L);
        runningTick();
        set(p, "switch", true);
        setField(policy, "timeStamp", start - 310_000L);
        // 310 s would be over five minutes, but p is on, so the count restarts and the following
        // tick with p off finds too little time passed.
        runningTick();
        // a terminal switched on restarts the count
        set(p, "switch", false);
        runningTick();
        assertTrue(ReallinksEventBus.getSystemSwitch());
        assertEquals(List.of(), STATES);

        setField(policy, "timeStamp", System.currentTimeMillis() - 301_000L);
        ReallinksEventBus bus = new ReallinksEventBus();
        // One running step with the stamp 301 s old turns the system off, resets scene and mode,
        // sets STOP and writes sclose true and a fresh closeSysAt to the temp file.
        busTick(bus);
        assertFalse(ReallinksEventBus.getSystemSwitch());
        assertEquals(SceneType.AUTO, ReallinksEventBus.getScene());
        assertNull(ReallinksEventBus.getModeType());
        assertEquals(RLEventType.STOP, ReallinksEventBus.getEventType());
        // one state report, and no stage error from the rest of that tick
        assertEquals(List.of("false refrigeration auto"), STATES);
        assertEquals("true", CommonUtils.getProperty(TEMP, "sclose"));
        assertTrue(Long.parseLong(CommonUtils.getProperty(TEMP, "closeSysAt")) >= start);

        // the next ticks stop the controllers and run the stop rules: sclose=true keeps it off
        busTick(bus);
        busTick(bus);
        assertFalse(ReallinksEventBus.getSystemSwitch());
        assertEquals(RLEventType.STOP_EXECUTETASK, ReallinksEventBus.getEventType());
        assertEquals(List.of("false refrigeration auto"), STATES);
    }

    /** the phase step of ReallinksEventBus's 5 s loop */
    private static void busTick(ReallinksEventBus bus) throws Exception {
        // The running step is chosen while the event type shares RUNNING's type code, else the
        // stop step.
        boolean running = ReallinksEventBus.getEventType().getType().equals(RLEventType.RUNNING.getType());
        // Both steps are private, so they are looked up and made accessible on each call.
        Method step = ReallinksEventBus.class.getDeclaredMethod(running ? "executeRunningTask" : "executeStopTask");
        step.setAccessible(true);
        step.invoke(bus);
    }
}
