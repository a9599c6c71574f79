/*
 * Controls the "energy" group of devices: switching them, setting their mode, and setting supply
 * and return target temperatures. The config holds "energySuTemp" and "energyReTemp" JSON objects
 * that map a mode string to a temperature. These seed the per-device auto scene files and the
 * setpoints applied on open. Changing the scene pushes the scene's params to each device, and
 * syncRunProperties re-sends setpoints that were requested but not yet reflected. Devices in the
 * ALONE state are skipped by open, close, sync and scene changes. Setpoint changes reported on the
 * event bus are written back into the current scene.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates the getters and setters for devices and config, and those getters satisfy the
 * abstract getDevices and getConfig of the base class.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EnergyController extends Controller {
    private static final Logger LOG = LoggerFactory.getLogger(EnergyController.class);

    private Map<String, Device> devices;

    private Map<String, String> config;

    /**
     * Devices and config must be set before createBaseSceneConfig runs, because it reads both.
     */
    public static EnergyController of(Map<String, Device> devices, Map<String, String> config) {
        EnergyController controller = new EnergyController();
        controller.setDevices(devices);
        controller.setConfig(config);
        controller.createBaseSceneConfig();
        return controller;
    }

    @Override
    protected String getControllerType() {
        return "energy";
    }

    /**
     * Returns the suTemp property of the first device, in map iteration order, whose suTemp has a
     * non-null value. Returns null when no device has one.
     */
    public PropertyMetadata getDefaultSuTemp() {
        AtomicReference<PropertyMetadata> suTempMetadata =  new AtomicReference<>();
        devices.values().stream().filter(device -> {
            Optional<PropertyMetadata> metadata = device.getPropertyMetadataWithId("suTemp");
            return metadata.isPresent() && metadata.get().getValue() != null;
        }).findFirst().ifPresent(device -> {
            suTempMetadata.set(device.getPropertyMetadataWithId("suTemp").get());
        });

        return  suTempMetadata.get();
    }

    /**
     * The device is always registered. Its scene file, mode, switch and setpoints are set only
     * while the system switch is on. In that case currentScene must already be set, because
     * updateDeviceCapacity reads it. This path writes the scene file even if one already exists.
     */
    @Override
    public void addDevice(Device device) {
        super.addDevice(device);

        if (getCurrentSysState().getSystemSwitch()) {
            createBaseSceneConfigWithDevice(device);
            initDeviceCapacity(device);
            updateDeviceCapacity(device);
        }
    }

    @Override
    protected void open(ModeType type) {
        // A hidden mode returns before any device is touched.
        if (!checkIsVisible(type)) {
            LOG.info("open type not support!");
            return;
        }
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(this::initDeviceCapacity);
    }

    /**
     * Sets the mode and switches the device on only if one of its mode enums supports the current
     * main mode. The setpoints are then written from the config whether or not the mode is
     * supported. For example, if energySuTemp maps the mode key to 20, setSuTarTemp receives 20.
     * If reading energyReTemp fails, the supply setpoint has already been sent.
     */
    private void initDeviceCapacity(Device device) {
        ModeType type = getCurrentModeType();
        boolean state = checkIsSupportMode(type, device);
        if (!checkIsVisible(type)) {
            return;
        }

        if (state) {
            LOG.info("set device->" + device.getDeviceId() + " mode type->" + type);
            setMode(device, type);
            LOG.info("open device->" + device.getDeviceId() + " switch");
            setSwitch(device, true);
        }

        if (config != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                String energySuTempJson = config.get("energySuTemp");
                int temp = mapper.readTree(energySuTempJson).get(type.toStr()).asInt();
                setSuTarTemp(device, temp);
                String energyReTemp = config.get("energyReTemp");
                temp = mapper.readTree(energyReTemp).get(type.toStr()).asInt();
                setReTarTemp(device, temp);
            } catch (Exception e) {
                LOG.error("init device capacity failure, exception->", e);
            }
        }
    }

    /**
     * Only switches devices off; setpoints, mode and scene are left as they are.
     */
    @Override
    protected void close() {
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            setSwitch(device, false);
        });
    }

    /**
     * A device keeps its scene file if one already exists at Scene.getScenePath() plus its id, so
     * user edits to that file survive a restart.
     */
    @Override
    public void createBaseSceneConfig() {
        devices.values().forEach(device -> {
            if (FileUtil.exist(Scene.getScenePath() + device.getDeviceId())) {
                return;
            }

            createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * Builds four entries keyed "<auto scene name>-<mode string>", one each for refrigeration,
     * heating, dehumidity and ventilate, with both temperatures taken from the config for that
     * mode. A missing config key throws before storing, so nothing is written for that device.
     */
    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            SceneData sceneData = new SceneData();
            sceneData.setDeviceType("energy");
            sceneData.setDeviceId(device.getDeviceId());
            ObjectMapper mapper = new ObjectMapper();
            String energySuTempJson = config.get("energySuTemp");
            String energyReTemp = config.get("energyReTemp");
            int suTemp = mapper.readTree(energySuTempJson).get(ModeType.REFRIGERATION.toStr()).asInt();
            int reTemp = mapper.readTree(energyReTemp).get(ModeType.REFRIGERATION.toStr()).asInt();
            SceneData.Scene rScene = createScene(suTemp, reTemp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr(), rScene);
            suTemp = mapper.readTree(energySuTempJson).get(ModeType.HEATING.toStr()).asInt();
            reTemp = mapper.readTree(energyReTemp).get(ModeType.HEATING.toStr()).asInt();
            SceneData.Scene hScene = createScene(suTemp, reTemp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr(), hScene);
            suTemp = mapper.readTree(energySuTempJson).get(ModeType.DEHUMIDITY.toStr()).asInt();
            reTemp = mapper.readTree(energyReTemp).get(ModeType.DEHUMIDITY.toStr()).asInt();
            SceneData.Scene dScene = createScene(suTemp, reTemp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr(), dScene);
            suTemp = mapper.readTree(energySuTempJson).get(ModeType.VENTILATE.toStr()).asInt();
            reTemp = mapper.readTree(energyReTemp).get(ModeType.VENTILATE.toStr()).asInt();
            SceneData.Scene vScene = createScene(suTemp, reTemp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr(), vScene);
            new AutoScene().storeDeviceSceneData(device.getDeviceId(), sceneData.toJson(SceneData.class));
        } catch (Exception e) {
            LOG.error("create baseScene config", e);
        }
    }

    /**
     * "close" is stored as an enum key, which setDeenergy and setDenoise later resolve to an
     * element value.
     */
    private SceneData.Scene createScene(int suTemp, int reTemp) {
        SceneData.Scene cscene = new SceneData.Scene();
        cscene.getParams().put("suTarTemp", suTemp);
        cscene.getParams().put("reTarTemp", reTemp);
        cscene.getParams().put("deenergy", "close");
        cscene.getParams().put("denoise", "close");


        return cscene;
    }

    /**
     *  1、检查当前模式是否可见;
     *  2、获取当前模式，检查属性是否有SValue值，有值则比较值是否一致，不一致则设置为SValue
     */
    @Override
    public void syncRunProperties() {
        // A mode that is hidden for this controller switches the devices off instead of syncing
        // them.
        if (!checkIsVisible(getCurrentModeType())) {
            close();
            return;
        }

        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            boolean coState = device.getPropertyMetadataWithId("suTarTempCo").isPresent();
            boolean heState = device.getPropertyMetadataWithId("suTarTempHe").isPresent();
            ModeType currentModeType = getCurrentModeType();
            String propertyId = "suTarTemp";
            // The supply setpoint id follows the main mode: suTarTempCo for refrigeration or
            // suTarTempHe for heating when the device has them, otherwise suTarTemp. setSuTarTemp
            // chooses the id the same way.
            if (currentModeType.getMain().equals(ModeType.REFRIGERATION.getMain()) && coState) {
                propertyId = "suTarTempCo";
            } else if (currentModeType.getMain().equals(ModeType.HEATING.getMain()) && heState){
                propertyId = "suTarTempHe";
            }

            // A non-null SValue that differs from the reported value means an earlier write has
            // not taken effect yet, so it is sent again.
            device.getPropertyMetadataWithId(propertyId).filter(propertyMetadata -> {
                return propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue());
            }).ifPresent(propertyMetadata -> {
                LOG.info("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
            });

            device.getPropertyMetadataWithId("reTarTemp").filter(propertyMetadata -> {
                return propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue());
            }).ifPresent(propertyMetadata -> {
                LOG.info("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
            });

            // The feedback property reflects the real state when the device has one. A non-null
            // reading other than true triggers a write of true to the writable "switch". A null
            // reading sends nothing.
            boolean present = device.getPropertyMetadataWithId("switchFdbk").isPresent();
            if (present) {
                propertyId = "switchFdbk";
            } else {
                propertyId = "switch";
            }
            device.getPropertyMetadataWithId(propertyId).filter(propertyMetadata -> {
                return propertyMetadata.getValue() != null && !Objects.equals(propertyMetadata.getValue(), true);
            }).ifPresent(propertyMetadata -> {
                device.getPropertyMetadataWithId("switch").ifPresent(switchProperty -> {
                    LOG.info("sync device->" + device.getDeviceId() + " property->" + switchProperty.getId() + " svalue->" + true);
                    controlBoolTypeProperty(device, switchProperty, true);
                });
            });
        });
    }

    /**
     * Stopping leaves device properties unchanged for this controller.
     */
    @Override
    public void syncStopProperties() {

    }

    @Override
    public void changeScene(Scene scene) {
        // The scene is stored first because updateDeviceCapacity reads it through getCurrentScene.
        setCurrentScene(scene);
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(this::updateDeviceCapacity);
    }

    /**
     * The scene's process result decides what is applied, and null means nothing is applied. The
     * params come from the entry named "<scene type name>-<scene mode string>", so that entry must
     * exist in the returned data.
     */
    private void updateDeviceCapacity(Device device) {
        String deviceSceneData = getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData sceneData = (SceneData) getCurrentScene().process(device, deviceSceneData);
        if (sceneData == null) {
            return;
        }
        setSuTarTemp(device, sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("suTarTemp"));
        setReTarTemp(device, sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("reTarTemp"));
        setDeenergy(device, (String) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("deenergy"));
        setDenoise(device, (String) sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr()).getParams().get("denoise"));
    }

    /**
     * Keeps the current scene in step with setpoints changed elsewhere, and ignores events while
     * the system switch is off. The value is always stored under "suTarTemp", whichever property
     * reported it. For example, {deviceId:"d1", suTarTemp:22, suTarTempCo:24} in refrigeration
     * main mode stores 24. Any exception, such as a null scene, is logged and dropped.
     */
    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        if (!getCurrentSysState().getSystemSwitch()) {
            return;
        }

        try {
            String deviceId = (String) content.get("deviceId");
            String propertyId = null;

            if (content.get("suTarTemp") != null) {
                propertyId = "suTarTemp";
            }

            if (content.get("suTarTempCo") != null && getCurrentModeType().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                propertyId = "suTarTempCo";
            }

            if (content.get("suTarTempHe") != null && getCurrentModeType().getMain().equals(ModeType.HEATING.getMain())) {
                propertyId = "suTarTempHe";
            }

            if (propertyId != null) {
                getCurrentScene().updateSceneData(deviceId, "suTarTemp", content.get(propertyId));
            }

            if (content.get("reTarTemp") != null) {
                getCurrentScene().updateSceneData(deviceId, "reTarTemp", content.get("reTarTemp"));
            }
        } catch (Exception e) {
            LOG.error("energy notice update propertyValue failure, exception->", e);

        }
    }

    /**
     * True when any property whose id contains "mode" has an enum element whose key contains the
     * mode's main string. Such properties are cast to EnumType, so a mode property of another type
     * throws out of this method.
     */
    private boolean checkIsSupportMode(ModeType type, Device device) {
        AtomicBoolean state = new AtomicBoolean(false);
        device.getProperties().stream().filter(propertyMetadata -> propertyMetadata.getId().contains("mode")).forEach(property -> {
            EnumType dataType = (EnumType) property.getMetaDataType();
            dataType.getElements().stream().filter(element -> element.getKey().contains(type.getMain()))
                    .findFirst().ifPresent(element -> {
                        state.set(true);
                    });
        });

        return state.get();
    }


    public void setSuTarTemp(Device device, Object value) {
        boolean coState = device.getPropertyMetadataWithId("suTarTempCo").isPresent();
        boolean heState = device.getPropertyMetadataWithId("suTarTempHe").isPresent();
        ModeType currentModeType = getCurrentModeType();
        String propertyId = "suTarTemp";
        if (currentModeType.getMain().equals(ModeType.REFRIGERATION.getMain()) && coState) {
            propertyId = "suTarTempCo";
        } else if (currentModeType.getMain().equals(ModeType.HEATING.getMain()) && heState){
            propertyId = "suTarTempHe";
        }

        String finalPropertyName = propertyId;
        // Every property with exactly this id receives the value, and controlNumTypeProperty drops
        // null or unchanged values.
        device.getProperties().stream().filter(propertyMetadata -> propertyMetadata.getId().equals(finalPropertyName)).forEach(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " propertyId->" + finalPropertyName + ", value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    public void setReTarTemp(Device device, Object value) {
        device.getProperties().stream().filter(propertyMetadata -> propertyMetadata.getId().equals("reTarTemp")).forEach(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " reTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * The state is an enum key, not a raw value. A device without a "deenergy" property is left
     * alone.
     */
    public void setDeenergy(Device device, String state) {
        device.getPropertyMetadataWithId("deenergy").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " deenergy, key->" + state);
            controlEnumTypeProperty(device, propertyMetadata, state);
        });
    }

    /**
     * Works the same way as setDeenergy, but for the "denoise" property.
     */
    public void setDenoise(Device device, String state) {
        device.getPropertyMetadataWithId("denoise").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " denoise, key->" + state);
            controlEnumTypeProperty(device, propertyMetadata, state);
        });
    }
}
