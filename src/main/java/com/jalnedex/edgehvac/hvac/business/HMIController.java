/*
 * Drives heating and cooling units that report to a control panel: it writes default per-device
 * scene files, pushes mode, switch and temperature limits when the system opens, and applies the
 * current scene's stored values to each device when the scene changes. Panel edits arrive as
 * EventBus maps and are copied back into the current scene, so a later scene apply replays them.
 * The device map, the config and the inherited current scene and system state are the shared state
 * that every method reads. Devices in state ALONE are skipped by open, close, stop and scene
 * changes.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(callSuper = true)
public class HMIController extends Controller{

    private static final Logger LOG = LoggerFactory.getLogger(HMIController.class);

    /**
     * These ids serve both as device property ids and as keys in scene params and panel event
     * maps, so renaming one breaks the match between the stored scene, the event and the device.
     */
    private static final String TEMP_SET = "tempSet";
    private static final String EQUIP_STAT = "equipStat";
    private static final String CO_EQUIP_STAT = "coEquipStat";
    private static final String HE_EQUIP_STAT = "heEquipStat";
    /**
     * The separate cooling and heating fan ids are used only when a device lacks the single
     * setFanSp property.
     */
    private static final String SET_COFANSPEED = "coSetFanSp";
    private static final String SET_HEFANSPEED = "heSetFanSp";
    private static final String SET_FANSPEED = "setFanSp";

    /**
     * Looked up by the event's deviceId in noticeUpdatePropertyValue, and iterated for every bulk
     * device write.
     */
    private Map<String, Device> devices;

    /**
     * Values are parsed as integers for the four temperature limits, and a null map skips limit
     * writes entirely.
     */
    private Map<String, String> config;

    /**
     * The devices must be set before createBaseSceneConfig runs, because it iterates the map and
     * would fail on null.
     */
    public static HMIController of (Map<String, Device> devices, Map<String, String> config) {
        HMIController controller = new HMIController();
        controller.setDevices(devices);
        controller.setConfig(config);
        controller.createBaseSceneConfig();
        return controller;
    }

    @Override
    protected String getControllerType() {
        // The same type string is stored as deviceType in each generated scene file.
        return "hmi";
    }

    @Override
    public void addDevice(Device device) {
        // Only while the system switch is on does a new device get a fresh scene file, capacity
        // and scene values. Unlike createBaseSceneConfig, no existing file is checked here.
        // Because updateDeviceCapacity runs after initDeviceCapacity switched the device on, the
        // scene's stored switch value is the one written last.
        super.addDevice(device);
        if (getCurrentSysState().getSystemSwitch()) {
            createBaseSceneConfigWithDevice(device);
            initDeviceCapacity(device, true);
            updateDeviceCapacity(device);
        }
    }

    @Override
    protected void open(ModeType type) {
        // The check is made on the passed type, but each device re-reads the current mode inside
        // initDeviceCapacity.
        if (! checkIsVisible(type)) {
            LOG.info("open type not support!");
            return;
        }
        // device set capacity
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> initDeviceCapacity(device, false));
    }

    /**
     * When add is true the device switch is also turned on; open passes false. Mode comes from
     * getCurrentModeType() at call time.
     */
    private void initDeviceCapacity(Device device, Boolean add) {
        // The mode is read at call time, so a mode change between calls gives devices different
        // modes.
        ModeType type = getCurrentModeType();
        if (! checkIsVisible(type)) {
            return;
        }
        LOG.info("set device->" + device.getDeviceId() + " mode type->" + type);
        this.setMode(device, type);
        if (add) {
            LOG.info("open device->" + device.getDeviceId() + " switch");
            this.setSwitch(device, true);
        }

        // Each limit is written only if the device has the matching property. Integer.parseInt
        // throws on a missing or non-numeric value, and the catch then stops the rest. For
        // example, if heTempULim is absent, both cooling limits are already written but neither
        // heating limit is.
        if (config != null) {
            try {
                int coTempULim = Integer.parseInt(config.get("coTempULim"));
                resetTempInterval(device, "coTempSetULim", coTempULim);
                int coTempLLim = Integer.parseInt(config.get("coTempLLim"));
                resetTempInterval(device, "coTempSetLLim", coTempLLim);
                int heTempULim = Integer.parseInt(config.get("heTempULim"));
                resetTempInterval(device, "heTempSetULim", heTempULim);
                int heTempLLim = Integer.parseInt(config.get("heTempLLim"));
                resetTempInterval(device, "heTempSetLLim", heTempLLim);
            } catch (Exception e) {
                LOG.error("init device capacity failure, exception->", e);
            }
        }

    }

    @Override
    protected void close() {
        // Switch-off plus clearing of both equipment stats. The equipment setters skip a write
        // when the device already reports false.
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            this.setSwitch(device, false);
            this.setCoEquipStat(device, false);
            this.setHeEquipStat(device, false);
        });
    }

    @Override
    public void createBaseSceneConfig() {
        // Existing scene files, found at the scene path plus the device id, are left untouched, so
        // only devices without one get defaults.
        devices.values().forEach(device -> {
            // scene data file not exist and create base scene data file
            if (FileUtil.exist(Scene.getScenePath() + device.getDeviceId()))
                return;
            createBaseSceneConfigWithDevice(device);
        });
    }

    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            // One entry is built per mode, keyed as the auto scene name, a dash and the mode
            // string. updateDeviceCapacity builds the same key from the current scene type and
            // mode to find its entry. A null mode string makes requireNonNull throw, and the catch
            // then stores nothing for this device.
            SceneData sceneData = new SceneData();
            sceneData.setDeviceType("hmi");
            sceneData.setDeviceId(device.getDeviceId());
            // 制冷
            SceneData.Scene rScene = createScene(Objects.requireNonNull(ModeType.REFRIGERATION.toStr()));
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), rScene);
            // 制热
            SceneData.Scene hScene = createScene(Objects.requireNonNull(ModeType.HEATING.toStr()));
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), hScene);
            // 除湿
            SceneData.Scene dScene = createScene(Objects.requireNonNull(ModeType.DEHUMIDITY.toStr()));
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), dScene);
            // 送风
            SceneData.Scene vScene = createScene(Objects.requireNonNull(ModeType.VENTILATE.toStr()));
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), vScene);
            // store
            new AutoScene().storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
        } catch (Exception e) {
            LOG.error("create baseScene config", e);
        }
    }

    private SceneData.Scene createScene(String mainMode) {
        // Defaults: switch on, both fan speeds lowWind, deenergy close, and tempSet 20 only when
        // the mode string equals "refrigeration", otherwise 25 (heating gets 25).
        SceneData.Scene cScene = new SceneData.Scene();
        cScene.getParams().put("switch", true);
        cScene.getParams().put(TEMP_SET, (mainMode.equals("refrigeration") ? 20 : 25));
        cScene.getParams().put(SET_COFANSPEED, "lowWind");
        cScene.getParams().put(SET_HEFANSPEED, "lowWind");
        cScene.getParams().put("deenergy", "close");
        return cScene;
    }

    @Override
    public void syncRunProperties() {
        // Besides closing when the current mode fails checkIsVisible, a running sync writes
        // nothing.
        if (! checkIsVisible(this.getCurrentModeType())) {
            close();
            return;
        }

    }

    @Override
    public void syncStopProperties() {
        // Unlike close, the switch is left as it is, and only the equipment stats are cleared.
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            this.setCoEquipStat(device, false);
            this.setHeEquipStat(device, false);
        });
    }

    @Override
    public void changeScene(Scene scene) {
        // The scene is set first because updateDeviceCapacity reads it through getCurrentScene for
        // every device.
        setCurrentScene(scene);
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(this::updateDeviceCapacity);
    }

    private void updateDeviceCapacity(Device device) {
        // The stored scene string is handed to the scene's process, whose result must be a
        // SceneData for the cast. A null result writes nothing. Otherwise the entry keyed by the
        // scene type name and current mode must exist.
        String deviceSceneData = getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData sceneData = (SceneData) getCurrentScene().process(device, deviceSceneData);
        if (sceneData == null)
            return;
        // The stored switch param must be a Boolean, and the fan params and deenergy must be
        // Strings, for these casts. When a device has the single setFanSp property, both fan calls
        // write it, so the heating fan value, written second, is what remains.
        this.setSwitch(device, (Boolean) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("switch"));
        this.setTemp(device, sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get(TEMP_SET));
        this.setCoFanSp(device, (String) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get(SET_COFANSPEED));
        this.setHeFanSp(device, (String) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get(SET_HEFANSPEED));
        this.setDeenergy(device, (String) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("deenergy"));
    }

    /**
     * Guava EventBus delivers only events whose runtime type is a HashMap. Events are ignored
     * while the system switch is off, while it starts (a mode change first closes the devices, and
     * those writes are no panel changes) or when the device id is unknown. Only tempSet, both fan
     * speeds and switch are copied into the current scene. A null value is skipped, so it cannot
     * clear a stored entry. Failures are logged, not thrown.
     */
    @Subscribe
    public void noticeUpdatePropertyValue (HashMap<String, Object> content) {
        if (! getCurrentSysState().getSystemSwitch() || ReallinksEventBus.getEventType() == RLEventType.START)
            return;
        try {
            String deviceId = (String) content.get("deviceId");
            if (devices.get(deviceId) == null)
                return;
            if (content.get(TEMP_SET) != null)
                getCurrentScene().updateSceneData(deviceId, TEMP_SET, content.get(TEMP_SET));
            if (content.get(SET_COFANSPEED) != null)
                getCurrentScene().updateSceneData(deviceId, SET_COFANSPEED, content.get(SET_COFANSPEED));
            if (content.get(SET_HEFANSPEED) != null)
                getCurrentScene().updateSceneData(deviceId, SET_HEFANSPEED, content.get(SET_HEFANSPEED));
            if (content.get("switch") != null)
                getCurrentScene().updateSceneData(deviceId, "switch", content.get("switch"));
        } catch (Exception e) {
            LOG.error("hmi notice update propertyValue failure, exception->", e);
        }
    }

    /**
     * The limit is written as a number only when the device defines the property, and other
     * devices are left unchanged.
     */
    private void resetTempInterval(Device device, String key, int value) {
        device.getPropertyMetadataWithId(key).ifPresent(propertyMetadata -> {
            LOG.info("reset device->" + device.getDeviceId() + " tempInterval, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * The value is passed through untyped: an integer from the defaults or whatever a panel event
     * stored in the scene.
     */
    public void setTemp (Device device, Object value) {
        device.getPropertyMetadataWithId(TEMP_SET).ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " temp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * A device with the combined equipStat property uses it for both cooling and heating, so this
     * setter and setHeEquipStat then write the same property. A null state, or one equal to the
     * current value after BooleanType conversion, skips the write, and true or false becomes 1 or
     * 0 before scaling.
     */
    public void setCoEquipStat (Device device, Boolean state) {
        boolean present = device.getPropertyMetadataWithId(EQUIP_STAT).isPresent();
        if (present) {
            device.getPropertyMetadataWithId(EQUIP_STAT).ifPresent(propertyMetadata -> {
                if (state == null || state.equals(new BooleanType().convert(null, propertyMetadata.getValue()))) return;
                LOG.info("set device->" + device.getDeviceId() + " equipStat, value->" + propertyMetadata.getValue() + " svalue->" + state);
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getScaleWriteValue(EQUIP_STAT, state ? 1 : 0));
            });
        } else {
            device.getPropertyMetadataWithId(CO_EQUIP_STAT).ifPresent(propertyMetadata -> {
                if (state == null || state.equals(new BooleanType().convert(null, propertyMetadata.getValue()))) return;
                LOG.info("set device->" + device.getDeviceId() + " coEquipStat, value->" + propertyMetadata.getValue() + " svalue->" + state);
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getScaleWriteValue(CO_EQUIP_STAT, state ? 1 : 0));
            });
        }
    }

    /**
     * Mirror of setCoEquipStat, falling back to heEquipStat when equipStat is absent.
     */
    public void setHeEquipStat(Device device, Boolean state) {
        boolean present = device.getPropertyMetadataWithId(EQUIP_STAT).isPresent();
        if (present) {
            device.getPropertyMetadataWithId(EQUIP_STAT).ifPresent(propertyMetadata -> {
                if (state == null || state.equals(new BooleanType().convert(null, propertyMetadata.getValue()))) return;
                LOG.info("set device->" + device.getDeviceId() + " equipStat, value->" + propertyMetadata.getValue() + " svalue->" + state);
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getScaleWriteValue(EQUIP_STAT, state ? 1 : 0));
            });
        } else {
            device.getPropertyMetadataWithId(HE_EQUIP_STAT).ifPresent(propertyMetadata -> {
                if (state == null || state.equals(new BooleanType().convert(null, propertyMetadata.getValue()))) return;
                LOG.info("set device->" + device.getDeviceId() + " heEquipStat, value->" + propertyMetadata.getValue() + " svalue->" + state);
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getScaleWriteValue(HE_EQUIP_STAT, state ? 1 : 0));
            });
        }
    }

    /**
     * The single setFanSp property is preferred. The key, such as lowWind from the defaults, is
     * written through the enum-property path.
     */
    public void setCoFanSp (Device device, String key) {
        String propertyId;
        boolean present = device.getPropertyMetadataWithId(SET_FANSPEED).isPresent();
        if (present)
            propertyId = SET_FANSPEED;
        else
            propertyId = SET_COFANSPEED;
        device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " " + propertyId + " , key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
    }

    /**
     * Same choice as setCoFanSp, falling back to heSetFanSp when setFanSp is absent.
     */
    public void setHeFanSp (Device device, String key) {
        String propertyId;
        boolean present = device.getPropertyMetadataWithId(SET_FANSPEED).isPresent();
        if (present)
            propertyId = SET_FANSPEED;
        else
            propertyId = SET_HEFANSPEED;
        device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " " + propertyId + " , key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
    }

    /**
     * The state is an enum key, close in the defaults, and the write happens only when the device
     * has a deenergy property.
     */
    public void setDeenergy (Device device, String state) {
        device.getPropertyMetadataWithId("deenergy").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " deenergy, key->" + state);
            controlEnumTypeProperty(device, propertyMetadata, state);
        });
    }

}
