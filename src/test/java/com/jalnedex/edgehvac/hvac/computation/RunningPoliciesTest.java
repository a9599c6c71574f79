/*
 * Drives the HVAC running engine through the RuleRig helpers. Each case installs a mode, and
 * sometimes one configuration key with its value, then adds controller devices with preset
 * readings and runs one running tick. It then compares either the recorded writes, rendered as
 * space-separated device.property=value pairs, or the resulting scene. Two cases work outside the
 * tick: a business MQTT message that sets the scene, and a heat exchanger added to its controller
 * while a gateway is in the shared device map.
 */
package com.jalnedex.edgehvac.hvac.computation;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.jalnedex.edgehvac.hvac.computation.RuleRig.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The running engine's fresh-air, heat-exchanger and sleep policies, one running tick per case; the
 * sleep scene a business message asks for, and a heat exchanger added while the system is on.
 */
class RunningPoliciesTest {

    /**
     * Scene, devices and controllers are reached through static ReallinksEventBus calls, so they
     * are cleared after each case to keep the parameterized rows independent.
     */
    @AfterEach
    void tearDown() throws Exception {
        clean();
    }

    // a measures its dew point; b has none, so it is computed from b's 20 °C and its humidity; n has read nothing yet
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "REFRIGERATION | 14.1 | 20.1 | 75 | a.suAirDhSetRate=true a.suAirRhSwitch=false b.suAirDhSetRate=true",
            "REFRIGERATION | 14   | 20   | 65 | ''",
            "REFRIGERATION | 12.1 | 16   | 65 | ''",
            "REFRIGERATION | 12   | 15.9 | 50 | a.suAirDhSetRate=false a.suAirRhSwitch=true b.suAirDhSetRate=false",
            "DEHUMIDITY    | 12.1 | 18.1 | 65 | a.suAirDhSetRate=true a.suAirRhSwitch=false b.suAirDhSetRate=true"})
    void freshAirCoolingBands(ModeType mode, float dewP, float temp, float humidity, String expected) throws Exception {
        install(mode);
        Device a = device(ReallinksEventBus.freshAirController, "a", "{}",
                "suAirDhSetRate:bool", "suAirRhSwitch:bool", "suAirDewP:float", "suAirTemp:float");
        Device b = device(ReallinksEventBus.freshAirController, "b", "{}",
                "suAirDhSetRate:bool", "suAirTemp:float", "suAirHumi:float");
        set(a, "suAirDewP", dewP, "suAirTemp", temp);
        set(b, "suAirTemp", 20f, "suAirHumi", humidity);
        // n has no readings and no expected string names it, so a device that has read nothing
        // gets no writes.
        device(ReallinksEventBus.freshAirController, "n", "{}", "suAirDhSetRate:bool", "suAirRhSwitch:bool", "suAirDewP:float", "suAirTemp:float");
        runningTick();
        // The middle rows fall inside the band and write nothing. Dew point 14.1 at 20.1 °C
        // switches dehumidifying on, and 12 at 15.9 °C switches it off. Under DEHUMIDITY the lower
        // pair 12.1 and 18.1 already switches it on.
        assertEquals(expected, writes());
    }

    // c measures its dew point; d has none, so it is computed from d's 22 °C and its humidity; n has read nothing yet
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "AUTO      | 25.1 | 9.1 | 50 | c.suAirAhSwitch=false c.suAirDhSetRate=false d.suAirAhSwitch=false",
            "AUTO      | 25   | 9   | 40 | ''",
            "AUTO      | 19   | 7   | 40 | ''",
            "AUTO      | 18.9 | 6.9 | 30 | c.suAirAhSwitch=true c.suAirDhSetRate=true d.suAirAhSwitch=true",
            "LEAVEHOME | 23.1 | 8   | 40 | c.suAirDhSetRate=false"})
    void freshAirHeatingBands(SceneType scene, float temp, float dewP, float humidity, String expected) throws Exception {
        install(ModeType.HEATING);
        ReallinksEventBus.setScene(scene);
        Device c = device(ReallinksEventBus.freshAirController, "c", "{}",
                "suAirDhSetRate:bool", "suAirAhSwitch:bool", "suAirDewP:float", "suAirTemp:float");
        Device d = device(ReallinksEventBus.freshAirController, "d", "{}",
                "suAirAhSwitch:bool", "suAirTemp:float", "suAirHumi:float");
        set(c, "suAirTemp", temp, "suAirDewP", dewP);
        set(d, "suAirTemp", 22f, "suAirHumi", humidity);
        device(ReallinksEventBus.freshAirController, "n", "{}", "suAirDhSetRate:bool", "suAirAhSwitch:bool", "suAirDewP:float", "suAirTemp:float");
        runningTick();
        // Temperature 25.1 with dew point 9.1 switches humidifying off, and 18.9 with 6.9 switches
        // it on. Under LEAVEHOME, 23.1 (inside the AUTO band) already writes
        // c.suAirDhSetRate=false, while neither suAirAhSwitch changes.
        assertEquals(expected, writes());
    }

    // set points 7 (cooling), 9 (dehumidity), 45 (heating); cut-off at or below 10 cooling, at or above 40 heating
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "REFRIGERATION | 0  | 10.5 | true  | h.wwwSetRate=9 h.wwwSetRateSwitch=true",
            "REFRIGERATION | 0  | 10   | true  | h.wwwSetRate=0 h.wwwSetRateSwitch=false",
            "REFRIGERATION | 20 | 10   | true  | h.wwwSetRate=20 h.wwwSetRateSwitch=true",
            "REFRIGERATION | 0  | 50   | true  | h.wwwSetRate=100 h.wwwSetRateSwitch=true",
            "REFRIGERATION | 0  | 10.5 | false | ''",
            "DEHUMIDITY    | 0  | 10.5 | true  | h.wwwSetRate=3 h.wwwSetRateSwitch=true",
            "HEATING       | 0  | 39.5 | true  | h.wwwSetRate=17 h.wwwSetRateSwitch=true",
            "HEATING       | 0  | 40   | true  | h.wwwSetRate=0 h.wwwSetRateSwitch=false",
            "VENTILATE     | 0  | 10.5 | true  | ''"})
    void hexWaterFlow(ModeType mode, String lowLimit, float supply, boolean on, String expected) throws Exception {
        // lowLimit is stored as hexwwwLLimit and acts as a floor. At a 10 °C supply, limit 0 gives
        // rate 0 with the switch off, while limit 20 gives rate 20 with it on. A 50 °C supply is
        // capped at 100.
        install(mode, "hexwwwLLimit", lowLimit);
        Device h = device(ReallinksEventBus.hexController, "h", "{}",
                "suTemp:float", "wwwSetRate:int", "wwwSetRateSwitch:bool", "switch:bool", "pumpSetRate:bool");
        set(h, "suTemp", supply, "switch", on, "pumpSetRate", true);
        runningTick();
        assertEquals(expected, writes());
    }

    // the window is given in minutes from the time the policy reads: now + 8 h, in the JVM's zone
    @ParameterizedTest
    @CsvSource({
            "AUTO, daylight, -1, 1, SLEEP",
            "AUTO, night, -1, 1, SLEEP",
            "AUTO, daylight, 0, 1, AUTO",
            "AUTO, daylight, -1, 0, AUTO",
            "AUTO, night, -1, -2, SLEEP",
            "AUTO, daylight, -481, -479, AUTO",
            "SLEEP, daylight, 0, 1, AUTO",
            "LEAVEHOME, daylight, -1, 1, LEAVEHOME"})
    void sleepWindow(SceneType before, String window, int start, int end, SceneType after) throws Exception {
        // The default zone is saved so the finally block can restore it whatever install or the
        // tick throws.
        TimeZone zone = TimeZone.getDefault();
        // a zone in which now + 8 h is about noon, so no window here crosses midnight by accident
        int hour = LocalTime.now(ZoneOffset.UTC).plusHours(8).getHour();
        // The offset (12 - hour + 36) % 24 - 12 lies in -12..11. For example, hour 20 gives 28 %
        // 24 - 12 = -8, so the shifted instant reads 12 o'clock locally.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((12 - hour + 36) % 24 - 12)));
        try {
            // Waiting out a minute's last two seconds keeps the HH:mm strings below and the
            // policy's clock read in the same minute.
            if (LocalTime.now().getSecond() >= 58) Thread.sleep(2500);
            // start and end are minute offsets from this shifted instant, so -1 and 1 span from
            // one minute before it to one minute after.
            long shifted = System.currentTimeMillis() + 8 * 60 * 60 * 1000;
            // Created after setDefault, the formatter uses the zone just set, so its strings carry
            // the shifted local hour and minute.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            String span = "{\"start\":\"" + format.format(new Date(shifted + start * 60000L))
                    + "\",\"end\":\"" + format.format(new Date(shifted + end * 60000L)) + "\"}";
            // window is the configuration key (daylight or night) and span is its JSON value. Both
            // keys read it alike: -1..1 enters SLEEP, but a start at 0 or an end at 0 does not, so
            // neither end counts as inside.
            install(ModeType.REFRIGERATION, window, span);
            ReallinksEventBus.setScene(before);
            // Further rules from the rows: a night window ending before it starts (-1, -2) still
            // holds now. SLEEP outside its window returns to AUTO, and LEAVEHOME is left alone.
            // The window -481..-479 around the unshifted time misses.
            runningTick();
        } finally {
            // The zone is restored before asserting, so a failed assertion cannot leave the
            // shifted zone for later tests.
            TimeZone.setDefault(zone);
        }
        assertEquals(after, ReallinksEventBus.getScene());
        // a change is handed to the controllers, the extend and smart-home ones too
        SceneType handed = before == after ? null : after;
        assertEquals(handed, ReallinksEventBus.extendController.getCurrentScene() == null ? null
                : ReallinksEventBus.extendController.getCurrentScene().getSceneType());
        assertEquals(handed, ReallinksEventBus.shController.getCurrentScene() == null ? null
                : ReallinksEventBus.shController.getCurrentScene().getSceneType());
    }

    @Test
    void businessSleepSceneReachesTheControllers() throws Exception {
        install(ModeType.REFRIGERATION);
        // The business topic's content.scene value sleep becomes SceneType.SLEEP, and the HMI
        // controller has it at once, with no running tick.
        new ReallinksEventBus().onRecMqttMessage("reallinkiot/edge/E/business", "{\"messageId\":\"b1\",\"content\":{\"scene\":\"sleep\"}}");
        assertEquals(SceneType.SLEEP, ReallinksEventBus.getScene());
        assertEquals(SceneType.SLEEP, ReallinksEventBus.hmiController.getCurrentScene().getSceneType());
    }

    @Test
    void hexAddedWhileOnIsDrivenThroughItsBinding() throws Exception {
        install(ModeType.HEATING);
        // The gateway is passed a null controller and only enters the shared device map, against
        // which the binding's deviceId is resolved.
        Device gateway = device(null, "gw", "{}", "switch:bool");
        List<Object> protocols = new ArrayList<>();
        // Records the protocol of each WritePropertyCommand posted on the bus, to show whose
        // protocol the binding's write used.
        EventBusUtil.register(new Object() {
            @Subscribe
            public void on(WritePropertyCommand command) {
                protocols.add(command.getProtocol());
            }
        });
        // gw must be in the map while addDevice runs. The write recorded after its removal shows
        // the binding is resolved during that call.
        ReallinksEventBus.getDevices().put("gw", gateway);
        try {
            ReallinksEventBus.hexController.addDevice(device(null, "h", "{'bind':{'relevancy':[{'deviceId':'gw','tPropertyId':'switch','sPropertyId':'switch'}]}}", "switch:bool"));
        } finally {
            ReallinksEventBus.getDevices().remove("gw");
        }
        assertEquals("h.switch=true", writes());
        // The write is recorded under h, yet its command carries gw's own protocol object: the
        // relevancy entry routes h's switch to gw's switch.
        assertSame(gateway.getProtocol().get(), protocols.get(0));
    }
}
