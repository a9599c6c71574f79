/*
 * Runs the global engine's spray and car policies and the stop engine's restart rule through
 * RuleRig, which installs fresh controllers and records each property write. The spray test walks
 * one pump through spraying, pausing, resuming and stopping by moving the host's outside
 * temperature and back-dating the task's timers. The car test moves a car toward home until the
 * leave-home scene turns to auto. The parameterized test writes the temp properties file and
 * checks whether one stop tick restores the system.
 */
package com.jalnedex.edgehvac.hvac.computation;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.SmartCarController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.rule.action.SprayPolicy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.jalnedex.edgehvac.hvac.computation.RuleRig.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The global engine's spray and car policies, and the stop engine's auto restart.
 */
class GlobalAndStopPoliciesTest {

    @AfterEach
    void tearDown() throws Exception {
        // Runs even after a failed test, so the static bus state and files never reach the next
        // test.
        clean();
    }

    @Test
    void sprayCycle() throws Exception {
        install(ModeType.REFRIGERATION);
        // The host in the energy controller supplies outsideTemp; the pump binds to it by id, and
        // its relevancy maps the spraySwitch function to the pump's valve property.
        Device host = device(ReallinksEventBus.energyController, "host", "{}", "outsideTemp:float");
        device(ReallinksEventBus.extendController, "s",
                "{'deviceType':'sprayPump','bind':{'host':'host','relevancy':[{'funcType':'spraySwitch','sPropertyId':'valve'}]}}",
                "valve:bool");
        // The first tick writes the valve off at 41.9, 42 turns it on, and 41 while spraying
        // writes nothing, so only 42 starts spraying and only a pause or a drop below 40 ends it.
        spray(host, 41.9f, "s.valve=false");
        spray(host, 42f, "s.valve=true");
        spray(host, 41f, "");
        // 30 s of spraying pause it, even at 42
        task().setSprayingTime(System.currentTimeMillis() - 30_001);
        spray(host, 42f, "s.valve=false");
        spray(host, 45f, "");
        // 15 s of pause resume it, whatever the temperature
        task().setPauseTime(System.currentTimeMillis() - 15_001);
        spray(host, 41f, "s.valve=true");
        // 39.9 is below 40 and stops the task; 41 afterwards writes nothing, since only 42 starts
        // it again.
        spray(host, 39.9f, "s.valve=false");
        spray(host, 41f, "");
        assertEquals(SprayPolicy.SprayTask.StateType.STOP, task().getStateType());
        // below 40 during a pause stops it
        spray(host, 42f, "s.valve=true");
        task().setSprayingTime(System.currentTimeMillis() - 30_001);
        spray(host, 42f, "s.valve=false");
        spray(host, 39f, "");
        assertEquals(SprayPolicy.SprayTask.StateType.STOP, task().getStateType());
        // the state is dropped while the system is off
        spray(host, 42f, "s.valve=true");
        ReallinksEventBus.setSystemSwitch(false);
        // No write while off; back on, 41 writes the valve off as the very first tick did, since
        // the task starts over.
        spray(host, 42f, "");
        ReallinksEventBus.setSystemSwitch(true);
        spray(host, 41f, "s.valve=false");
    }

    /**
     * One sample: set outsideTemp, run one global tick and compare the sorted writes of that tick;
     * an empty expected string means nothing was written.
     */
    private static void spray(Device host, float outside, String expected) {
        set(host, "outsideTemp", outside);
        globalTick();
        assertEquals(expected, writes(), "outside " + outside);
    }

    @SuppressWarnings("unchecked")
    private static SprayPolicy.SprayTask task() throws Exception {
        // Tasks are kept per host device id, here "host"; the map is read reflectively so the test
        // can back-date its timers.
        return ((Map<String, SprayPolicy.SprayTask>) field(policy(SprayPolicy.class), "tasks")).get("host");
    }

    @Test
    void carComingHomeSwitchesLeaveHomeToAuto() throws Exception {
        install(ModeType.REFRIGERATION);
        ReallinksEventBus.setScene(SceneType.LEAVEHOME);
        writeTemp("sclose", "false", "lmode", "refrigeration", "scenetype", "leaveHome");
        // The product's Edge is saved and replaced by one whose location is home at longitude 120,
        // latitude 30, and restored in finally.
        RLProductInfo.Edge edge = ReallinksEventBus.getProductInfo().getEdge();
        RLProductInfo.Location home = new RLProductInfo.Location();
        home.setLongitude(120.0);
        home.setLatitude(30.0);
        ReallinksEventBus.getProductInfo().setEdge(new RLProductInfo.Edge());
        ReallinksEventBus.getProductInfo().getEdge().setLocation(home);
        try {
            // Passing no controller leaves both cars unattached until they are put in the
            // SmartCarController built below.
            Device car = device(null, "car", "{'deviceType':'smartCar','speed':10,'scene':[{'sceneType':'goHome','status':true}]}",
                    "longitude:float", "latitude:float");
            // a second car, far away, keeps a trend of its own
            Device far = device(null, "far", "{'deviceType':'smartCar','speed':10,'scene':[{'sceneType':'goHome','status':true}]}",
                    "longitude:float", "latitude:float");
            set(far, "longitude", 120.0, "latitude", 31.0);
            Map<String, Device> cars = new ConcurrentHashMap<>(Map.of("car", car, "far", far));
            ReallinksEventBus.scController = SmartCarController.of(cars, ReallinksEventBus.getConfig());
            // 2 km resets the trend, then ten closer samples only fill it, and 1.2 is no closer than 1.0
            for (double km : new double[]{2.0, 1.9, 1.8, 1.7, 1.6, 1.5, 1.4, 1.3, 1.2, 1.1, 1.0, 1.2}) {
                at(car, km);
            }
            assertEquals(SceneType.LEAVEHOME, ReallinksEventBus.getScene());
            assertEquals(List.of(), STATES);
            // 0.95 is closer than the nearest sample so far, 1.0, which switches the scene to auto
            // on the bus, the HMI and extend controllers and the temp file, with one state report.
            at(car, 0.95);
            assertEquals(SceneType.AUTO, ReallinksEventBus.getScene());
            assertEquals(SceneType.AUTO, ReallinksEventBus.hmiController.getCurrentScene().getSceneType());
            assertEquals(SceneType.AUTO, ReallinksEventBus.extendController.getCurrentScene().getSceneType());
            assertEquals("auto", CommonUtils.getProperty(TEMP, "scenetype"));
            assertEquals(List.of("true refrigeration auto"), STATES);

            // 2 km away again: the trend starts over, so a near sample alone does nothing
            ReallinksEventBus.setScene(SceneType.LEAVEHOME);
            at(car, 2.0);
            at(car, 0.5);
            assertEquals(SceneType.LEAVEHOME, ReallinksEventBus.getScene());
        } finally {
            ReallinksEventBus.getProductInfo().setEdge(edge);
        }
    }

    /** the car due north of home, km away */
    private static void at(Device car, double km) {
        set(car, "longitude", 120.0, "latitude", 30.0 + km / (6378.137 * Math.PI / 180));
        // The latitude offset divides km by the length of one degree on a sphere of radius
        // 6378.137 km, about 111.32 km, so 1.0 km puts the car about 0.00898 degrees north of
        // home; one global tick then feeds the sample to the car policy.
        globalTick();
    }

    // closeSysAt in minutes ago; an empty cell leaves the key out, all empty leaves the file out
    @ParameterizedTest
    @CsvSource({
            "false, heating, leaveHome, 10079, true",
            "false, heating, leaveHome, 10081, false",
            "true, heating, leaveHome, 1440, false",
            ", heating, leaveHome, 1440, false",
            "false, , leaveHome, 1440, false",
            "false, heating, , 1440, false",
            "false, heating, leaveHome, , false",
            ",,,, false"})
    void autoRestart(String sclose, String lmode, String scenetype, Long minutesAgo, boolean restored) throws Exception {
        // No mode, system off and event STOP_EXECUTETASK put the bus in its stop phase, where the
        // stop engine decides on a restart.
        install(null);
        ReallinksEventBus.setSystemSwitch(false);
        ReallinksEventBus.setEventType(RLEventType.STOP_EXECUTETASK);
        String[] keys = {"sclose", "lmode", "scenetype", "closeSysAt"};
        String[] values = {sclose, lmode, scenetype,
                minutesAgo == null ? null : String.valueOf(System.currentTimeMillis() - minutesAgo * 60_000)};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) writeTemp(keys[i], values[i]);
        }
        stopTick();
        // The file exists afterwards in every row, including the one that wrote no key.
        assertTrue(new File(TEMP).exists());
        // A restore turns the system on with the saved mode and scene, sets START and reports one
        // state; sclose true, any missing key or a stamp over seven days old leaves the bus as it
        // was.
        assertEquals(restored, ReallinksEventBus.getSystemSwitch());
        assertEquals(restored ? SceneType.LEAVEHOME : SceneType.AUTO, ReallinksEventBus.getScene());
        assertEquals(restored ? ModeType.HEATING : null, ReallinksEventBus.getModeType());
        assertEquals(restored ? RLEventType.START : RLEventType.STOP_EXECUTETASK, ReallinksEventBus.getEventType());
        assertEquals(restored ? List.of("true heating leaveHome") : List.of(), STATES);
    }
}
