/*
 * Holds the device and config maps a caller passes to of, and performs no open, close,
 * scene-config or property-sync work of its own. changeScene only records the scene through the
 * inherited setter. setSwitch looks up a device by id and hands it to the Controller overload that
 * takes a Device.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Controller for smart-home devices (garage doors and the like). Its devices are switched by the
 * car scenes; it keeps no scene data of its own.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class SmartHomeController extends Controller {

    private Map<String, Device> devices;
    private Map<String, String> config;

    /**
     * The maps are stored by reference through the Lombok setters, so later changes to the
     * caller's maps show through getDevices and getConfig.
     */
    public static SmartHomeController of(Map<String, Device> devices, Map<String, String> config) {
        SmartHomeController controller = new SmartHomeController();
        controller.setDevices(devices);
        controller.setConfig(config);
        return controller;
    }

    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }

    @Override
    protected String getControllerType() {
        // Fixed type text that Controller reads through this override.
        return "smarthome";
    }

    @Override
    protected void open(ModeType type) {

    }

    @Override
    protected void close() {

    }

    @Override
    public void createBaseSceneConfig() {}

    @Override
    public void syncRunProperties() {}

    @Override
    public void syncStopProperties() {}

    @Override
    public void changeScene(Scene scene) {
        // Only the current scene is stored; no device is switched here.
        setCurrentScene(scene);
    }

    /**
     * An unknown deviceId throws.
     */
    public void setSwitch(String deviceId, Boolean state) {
        // If of was given a null devices map, this lookup throws NullPointerException before any
        // device is reached.
        setSwitch(devices.get(deviceId), state);
    }
}
