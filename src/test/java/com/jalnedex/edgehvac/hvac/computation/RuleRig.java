/*
 * Rebuilds the runtime around the rule engines for tests: install fills each ReallinksEventBus
 * controller slot with an empty controller sharing one config, resets the policy singletons'
 * private state and puts the system on in auto. device builds and attaches devices, and the tick
 * methods run one pass of an engine. A subscriber registered when the class loads applies and
 * collects write commands into WRITES and state and stage messages into STATES. policy, field and
 * setField reach private state by reflection so tests can back-date timers. Everything is static,
 * so each install must be followed by clean.
 */
package com.jalnedex.edgehvac.hvac.computation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.rule.RuleEngine;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.SmartCarController;
import com.jalnedex.edgehvac.hvac.business.SmartHomeController;
import com.jalnedex.edgehvac.hvac.business.SprayController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.rule.RuleEngineManage;
import com.jalnedex.edgehvac.hvac.computation.rule.action.CarPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.HMIPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.HexPolicy;
import com.jalnedex.edgehvac.hvac.computation.rule.action.SprayPolicy;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rule engines as ReallinksEventBus runs them: the seven controllers in its static slots over
 * devices parsed with Device.of, a business config, and the commands the controllers post captured
 * (each write is applied to the property, as a device reading back would). The program's home is
 * the working directory, so the scene files and temp/tempconfig.properties written there are
 * removed (or restored) by clean().
 */
final class RuleRig {
    /**
     * Every path below hangs off this home, resolved once when the class loads.
     */
    static final String HOME = ReallinksEventBus.getPath();
    static final String TEMP = HOME + "temp/tempconfig.properties";
    /**
     * Entries read "deviceId.propertyId=value", e.g. "s.valve=true"; the list is static and shared
     * by every test, and cleared by install and by writes().
     */
    static final List<String> WRITES = new ArrayList<>();
    /** system state messages, and stage messages as "stage <code> <text>" */
    static final List<String> STATES = new ArrayList<>();
    /** businessconfig.properties; the sleep windows never match */
    private static final String BUSINESS = """
            suAirTemp={"refrigeration":18,"heating":22,"dehumidity":16,"ventilate":20}
            suAirDewP={"refrigeration":14,"heating":8,"dehumidity":12,"ventilate":10}
            suAirFanSp={"refrigeration":"lowWind","heating":"lowWind","dehumidity":"lowWind","ventilate":"lowWind"}
            energySuTemp={"refrigeration":7,"heating":45,"dehumidity":9,"ventilate":7}
            energyReTemp={"refrigeration":12,"heating":40,"dehumidity":12,"ventilate":12}
            suTempHex={"refrigeration":7,"heating":45,"dehumidity":9,"ventilate":7}
            coSuLowLimit=10
            heSuHighLimit=40
            hexwwwLLimit=0
            hexwwwHLimit=100
            daylight={"start":"00:00","end":"00:00"}
            night={"start":"00:00","end":"00:00"}
            """;
    /**
     * What install found on disk, so clean can put it back: the temp file's bytes (null when there
     * was none) and whether the scene and temp directories existed.
     */
    private static byte[] savedTemp;
    private static boolean hadScene, hadTemp;

    static {
        // Registered once in the static initializer, so every test class using RuleRig shares
        // these subscribers for the life of the JVM.
        EventBusUtil.register(new Object() {
            @Subscribe
            public void on(WritePropertyCommand command) {
                command.getProperties().values().forEach(p -> {
                    WRITES.add(command.getDeviceId() + "." + p.getId() + "=" + p.getSValue());
                    // Storing the sent value back on the property makes the next tick read what
                    // was written, as a device reporting back would.
                    p.setValue(p.getSValue());
                });
            }

            @Subscribe
            public void on(SystemStateMessage message) {
                SystemStateMessage.System c = message.getContent();
                // e.g. "true refrigeration auto": switch, mode and scene separated by spaces.
                STATES.add(c.getSystemSwitch() + " " + c.getMode() + " " + c.getScene());
            }

            @Subscribe
            public void on(SystemStageMessage message) {
                STATES.add("stage " + message.getRetCode() + " " + message.getRetMsg());
            }
        });
    }

    /** Empty controllers in every slot, the base config (with overrides as key, value pairs), system on. */
    static void install(ModeType mode, String... overrides) throws Exception {
        // These checks come before the deletion below, so clean restores a file the run found and
        // removes only directories it made.
        hadScene = new File(HOME + "scene").exists();
        hadTemp = new File(HOME + "temp").exists();
        savedTemp = new File(TEMP).exists() ? Files.readAllBytes(new File(TEMP).toPath()) : null;
        new File(TEMP).delete();
        // Parsing BUSINESS as properties keeps each JSON value as a plain string, the form the
        // config map holds.
        Properties business = new Properties();
        business.load(new StringReader(BUSINESS));
        Map<String, String> config = new HashMap<>();
        business.stringPropertyNames().forEach(key -> config.put(key, business.getProperty(key)));
        // Overrides come in key, value pairs and replace base values; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            config.put(overrides[i], overrides[i + 1]);
        }
        // config is a private static field of the bus, so it is replaced reflectively.
        setField(ReallinksEventBus.class, "config", config);
        // Each controller gets its own empty device map while all share the one config map.
        ReallinksEventBus.energyController = EnergyController.of(new ConcurrentHashMap<>(), config);
        ReallinksEventBus.freshAirController = FreshAirController.of(new ConcurrentHashMap<>(), config);
        ReallinksEventBus.hexController = HexController.of(new ConcurrentHashMap<>(), config);
        ReallinksEventBus.hmiController = HMIController.of(new ConcurrentHashMap<>(), config);
        ReallinksEventBus.extendController = SprayController.of(new ConcurrentHashMap<>(), config);
        ReallinksEventBus.shController = SmartHomeController.of(new ConcurrentHashMap<>(), config);
        ReallinksEventBus.scController = SmartCarController.of(new ConcurrentHashMap<>(), config);
        // the policies' own state, as a fresh program has it
        setField(policy(HMIPolicy.class), "timeStamp", null);
        setField(policy(HMIPolicy.class), "coEquipLock", false);
        ((Map<?, ?>) field(policy(HexPolicy.class), "algoGroup")).clear();
        ((Map<?, ?>) field(policy(SprayPolicy.class), "tasks")).clear();
        ((Map<?, ?>) field(policy(CarPolicy.class), "tendencyArrs")).clear();
        ReallinksEventBus.setSystemSwitch(true);
        ReallinksEventBus.setModeType(mode);
        ReallinksEventBus.setScene(SceneType.AUTO);
        ReallinksEventBus.setEventType(RLEventType.RUNNING_STARTPOLICYTASK);
        // Earlier captures are dropped so a test sees only its own writes and reports.
        WRITES.clear();
        STATES.clear();
    }

    static void clean() throws Exception {
        // Scene files named after the device ids of these four controllers are deleted.
        for (Controller c : List.of(ReallinksEventBus.energyController, ReallinksEventBus.freshAirController,
                ReallinksEventBus.hmiController, ReallinksEventBus.scController)) {
            c.getDevices().keySet().forEach(id -> new File(HOME + "scene/" + id).delete());
        }
        // A temp file found by install is written back; otherwise any file the test created is
        // deleted.
        if (savedTemp != null) {
            Files.write(new File(TEMP).toPath(), savedTemp);
        } else {
            new File(TEMP).delete();
        }
        // File.delete removes a directory only when it is empty, so a directory still holding
        // files stays.
        if (!hadScene) new File(HOME + "scene").delete();
        if (!hadTemp) new File(HOME + "temp").delete();
        ReallinksEventBus.setSystemSwitch(false);
        ReallinksEventBus.setModeType(null);
        ReallinksEventBus.setScene(SceneType.AUTO);
        ReallinksEventBus.setEventType(RLEventType.INIT);
        // the bus as a fresh program has it
        ReallinksEventBus.energyController = null;
        ReallinksEventBus.freshAirController = null;
        ReallinksEventBus.hexController = null;
        ReallinksEventBus.hmiController = null;
        ReallinksEventBus.extendController = null;
        ReallinksEventBus.shController = null;
        ReallinksEventBus.scController = null;
        // Both static fields are cleared so the next test starts without this run's config or
        // shutdown stamp.
        setField(ReallinksEventBus.class, "config", null);
        setField(ReallinksEventBus.class, "closeSysAt", null);
    }

    /**
     * A device of a small model: each prop is "id:type" (float, int or bool), readable and writable;
     * expands as product.json gives them, attached as ReallinksEventBus.initDevicesFromJson does.
     */
    static Device device(Controller controller, String id, String expands, String... props) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String prop : props) {
            String[] p = prop.split(":");
            // Any type other than bool or int becomes a float ranging -100 to 1000 in steps of
            // 0.1, so negative temperatures fit.
            String type = switch (p[1]) {
                case "bool" -> "{'type':'boolean','trueText':'on','trueValue':'1','falseText':'off','falseValue':'0'}";
                case "int" -> "{'type':'int','min':'0','max':'1000','step':'1','unit':''}";
                default -> "{'type':'float','min':'-100','max':'1000','step':'0.1','unit':''}";
            };
            // A comma goes before every entry but the first; each property gets a scalingFactor of
            // 1.0.
            list.append(list.length() == 0 ? "" : ",").append("{'id':'").append(p[0])
                    .append("','name':'p','accessMode':'rw','remark':'','expands':{'scalingFactor':1.0},'dataType':").append(type).append('}');
        }
        String model = "{'name':'m','protocol':{'type':'modbus_tcp','expands':{'host':'127.0.0.1'}},'expands':{},'functions':[],'events':[],'properties':[" + list + "]}";
        ObjectMapper mapper = new ObjectMapper();
        Device device = Device.of(mapper.readTree(model.replace('\'', '"')));
        device.setDeviceId(id);
        // The expands JSON becomes a map, so nested values such as bind and relevancy arrive as
        // maps and lists; each entry is added with addExpand.
        Map<String, Object> attached = mapper.readValue(expands.replace('\'', '"'), Map.class);
        attached.forEach(device::addExpand);
        // A null controller leaves the device unattached, for callers that place it themselves.
        if (controller != null) {
            controller.getDevices().put(id, device);
        }
        return device;
    }

    /**
     * Pairs of id and value; values are set directly, post no command and so never appear in
     * WRITES, and an unknown id throws at get().
     */
    static void set(Device device, Object... idValues) {
        for (int i = 0; i < idValues.length; i += 2) {
            device.getPropertyMetadataWithId((String) idValues[i]).get().setValue(idValues[i + 1]);
        }
    }

    /** The writes posted since the last call, sorted, space separated. */
    static String writes() {
        // The TreeSet sorts the entries so posting order does not matter, and also merges
        // identical writes into one.
        String text = String.join(" ", new TreeSet<>(WRITES));
        WRITES.clear();
        return text;
    }

    /**
     * One pass of the running engine on the manager's singleton; globalTick and stopTick run the
     * global and stop engines the same way.
     */
    static void runningTick() {
        RuleEngineManage.getInstance().executeRunningRule();
    }

    static void globalTick() {
        RuleEngineManage.getInstance().executeGlobalRule();
    }

    static void stopTick() {
        RuleEngineManage.getInstance().executeStopRule();
    }

    static void writeTemp(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            // Each key, value pair is written to TEMP through CommonUtils.setProperty, one call
            // per key.
            CommonUtils.setProperty(TEMP, keyValues[i], keyValues[i + 1]);
        }
    }

    /** The engines' policy of this class, to drive the state a timed rule reads. */
    @SuppressWarnings("unchecked")
    static <T> T policy(Class<T> type) throws Exception {
        // Engines are searched running, stop, global in that order, and the first rule that is an
        // instance of the type is returned, so a policy in two engines resolves to the earlier
        // one.
        for (String name : new String[]{"runningRuleEngine", "stopRuleEngine", "globalRuleEngine"}) {
            Field engine = RuleEngineManage.class.getDeclaredField(name);
            engine.setAccessible(true);
            // rules is declared on RuleEngine itself, so it is read from each engine object found
            // above.
            Field rules = RuleEngine.class.getDeclaredField("rules");
            rules.setAccessible(true);
            for (Object rule : (List<?>) rules.get(engine.get(RuleEngineManage.getInstance()))) {
                if (type.isInstance(rule)) return (T) rule;
            }
        }
        throw new IllegalStateException(type + " is in no engine");
    }

    /**
     * Only fields declared on the object's own runtime class are found; an inherited field throws
     * NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** owner may be a class, for a static field */
    static void setField(Object owner, String name, Object value) throws Exception {
        // A Class owner names a static field, looked up on that class and set with a null target;
        // any other owner is an instance whose class declares the field.
        Field field = (owner instanceof Class<?> type ? type : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class<?> ? null : owner, value);
    }

    /**
     * Holds only static helpers, so no instance is made.
     */
    private RuleRig() {
    }
}
