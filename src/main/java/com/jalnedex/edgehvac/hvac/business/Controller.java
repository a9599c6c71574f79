/*
 * Abstract base for controllers that drive a group of devices toward desired property values.
 * Subclasses supply the device map, the config and a controller type string. The static control
 * helpers share one path: compare the wanted value with the property's current value, and if it
 * differs, store it as SValue and post a WritePropertyCommand through EventBusUtil. setSwitch and
 * setMode choose writable properties by id and feed them to those helpers. Mode and system state
 * are read from ReallinksEventBus on each call, and the current scene is held here for subclasses.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Controller {
    private static final Logger LOG = LoggerFactory.getLogger(Controller.class);

    protected Scene currentScene;


    /**
     * Not cached, so each call sees whatever mode ReallinksEventBus holds at that moment.
     */
    protected ModeType getCurrentModeType() {
        return ReallinksEventBus.getModeType();
    }

    protected SystemState getCurrentSysState() {
        return ReallinksEventBus.getSystemState();
    }

    public abstract Map<String, Device> getDevices();

    protected abstract Map<String, String> getConfig();

    protected abstract String getControllerType();

    /**
     * The map is keyed by device id, so adding a device whose id is already present replaces the
     * earlier entry.
     */
    public void removeDeviceWithId(String deviceId) {
        getDevices().remove(deviceId);
    }
    public void addDevice(Device device) {
        getDevices().put(device.getDeviceId(), device);
    }

    protected abstract void open(ModeType modeType);

    protected abstract void close();

    /**
     * Looks up the config entry named by getControllerType() and reads it as a JSON object keyed
     * by the mode's toStr(). Only an explicit false hides a mode. A null type, a missing entry or
     * any exception returns true. For example, if the mode key is absent from the JSON, get
     * returns null, asBoolean throws, and the catch returns true.
     */
    protected boolean checkIsVisible(ModeType type) {
        try {
            if (type == null) {
                return true;
            }
            ObjectMapper mapper = new ObjectMapper();
            String visibleJson = getConfig().get(getControllerType());
            if (visibleJson == null) {
                return true;
            }

            return mapper.readTree(visibleJson).get(type.toStr()).asBoolean();
        } catch (Exception e) {
            LOG.error("open read visible config failure, exception->", e);
            return true;
        }
    }

    public abstract void createBaseSceneConfig();

    public abstract void syncRunProperties();

    public abstract void syncStopProperties();

    /**
     * The state must be non-null because equals is called on it. Nothing is sent when it already
     * equals the current value.
     */
    public static void controlBoolTypeProperty(Device device, PropertyMetadata property, Boolean state) {
        if (state.equals(property.getValue())) {
            return;
        }

        LOG.info("controlBoolTypeProperty id->" + property.getId() + " value->" + property.getValue()
            + " svalue->" + state);
        property.setSValue(state);
        WritePropertyCommand command = WritePropertyCommand.of(null, device.getDeviceId(),
                device.getProtocol().get());
        command.addProperty(property);
        EventBusUtil.post(command);
    }

    /**
     * The key names an enum element, and that element's value is what gets written. An unknown key
     * sends nothing, and each element with a matching key sends its own command.
     */
    public static void controlEnumTypeProperty(Device device, PropertyMetadata property, String key) {
        EnumType dataType = (EnumType) property.getMetaDataType();
        dataType.getElements().stream().filter(element -> {
            return element.getKey().equals(key);
        }).forEach(element -> {
            // This return only skips the current element inside forEach, not the whole method.
            if (element.getValue().equals(property.getValue())) {
                return;
            }

            LOG.info("controlEnumTypeProperty id->" + property.getId() + " value->" + property.getValue()
                + " svalue->" + element.getValue());
            property.setSValue(element.getValue());
            WritePropertyCommand command = WritePropertyCommand.of(null, device.getDeviceId(),
                    device.getProtocol().get());
            command.addProperty(property);
            EventBusUtil.post(command);
        });
    }

    /**
     * A null value is ignored, so there is no way to clear a property through this method.
     */
    public static void controlNumTypeProperty(Device device, PropertyMetadata property, Object value) {
        if (value == null || value.equals(property.getValue())) {
            return;
        }

        LOG.info("controlNumTypeProperty id->" + property.getId() + " value->" + property.getValue()
            + " svalue->" + value);

        property.setSValue(value);
        WritePropertyCommand command = WritePropertyCommand.of(null, device.getDeviceId(),
                device.getProtocol().get());
        command.addProperty(property);
        EventBusUtil.post(command);
    }

    /**
     * With a current value and an index, the list held as the current value is changed in place.
     * Its elements are joined and the result is read as a base-2 integer. For example,
     * ["1","0","1"] with index 1 set to "1" gives "111", which is sent as 7.
     */
    public static void controlArrayTypeProperty(Device device, PropertyMetadata property, Object value, Integer index){
        if (value == null || value.equals(property.getValue())) {
            return;
        }

        // replace one bit of the current value and send the whole binary string as a number
        if (property.getValue() != null&&index!=null){
            List cvalue = (List) property.getValue();
            cvalue.set(index, value);
            String join = String.join("", cvalue);
            value = Integer.valueOf(join, 2);
        }

        property.setSValue(value);
        WritePropertyCommand command = WritePropertyCommand.of(null, device.getDeviceId(),
                device.getProtocol().get());
        command.addProperty(property);
        EventBusUtil.post(command);
    }

    /**
     * Picks ids containing "switch" but excludes ids ending in "Fdbk", such as "switchFdbk", and
     * any non-writable property.
     */
    public void setSwitch(Device device, Boolean state) {
        device.getProperties().stream().filter(propertyMetadata -> propertyMetadata.getId().contains("switch")
                && !propertyMetadata.getId().endsWith("Fdbk") && propertyMetadata.isWritable()).forEach(propertyMetadata -> {
            controlBoolTypeProperty(device, propertyMetadata, state);
        });

    }

    public void setMode(Device device, ModeType type) {
        device.getProperties().stream().filter(propertyMetadata -> propertyMetadata.getId().contains("mode")
                && !propertyMetadata.getId().endsWith("Fdbk") && propertyMetadata.isWritable()).forEach(propertyMetadata -> {
            controlEnumTypeProperty(device, propertyMetadata, type.toStr());
        });
    }

    public abstract void changeScene(Scene scene);

    public void setCurrentScene(Scene currentScene) {
        this.currentScene = currentScene;
    }

    public Scene getCurrentScene() {
        return this.currentScene;
    }
}
