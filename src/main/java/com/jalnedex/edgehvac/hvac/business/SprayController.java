/*
 * Manages spray devices held in a map with string config. When the controller is built and when a
 * device is added, each device's "bind" expand is read for relevancy entries. Each entry names
 * another device, found through ReallinksEventBus. That device's protocol replaces the local one,
 * and expands from its tPropertyId property are copied onto the local sPropertyId property.
 * Stopping switches off every device not in the ALONE state, and setSprayProperty sends a value by
 * the property's metadata type.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.Protocol;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(callSuper = true)
public class SprayController extends Controller {
    private static final Logger LOG = LoggerFactory.getLogger(SprayController.class);


    /**
     * Sets devices and config first, then applies to every device in the map the same bind
     * handling that addDevice uses, but without calling super.addDevice.
     */
    public static SprayController of(Map<String, Device> devices, Map<String, String> config) {
        var controller = new SprayController();
        controller.setDevices(devices);
        controller.setConfig(config);
        devices.values().forEach(device -> {
            // A holder is needed for the lambda. It is cleared for each relevancy entry, so an entry
            // whose bound device or property is missing copies nothing.
            AtomicReference<Map<String, Object>> expands = new AtomicReference<>(null);
            // A device without a "bind" expand is skipped, and a missing "relevancy" list gives an
            // empty loop. Both values are cast directly to LinkedHashMap and ArrayList.
            var bindL = device.getExpand("bind").isPresent() ? (LinkedHashMap) device.getExpand("bind").get() : null;
            if (bindL != null) {
                var relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList<>();
                for (Object r : relevancys) {
                    expands.set(null);
                    var lRelevancy = (LinkedHashMap) r;
                    // Missing ids become empty strings. An empty deviceId skips the lookup, so the
                    // holder stays null and nothing is copied for that entry.
                    var deviceId = lRelevancy.get("deviceId")!=null?lRelevancy.get("deviceId").toString():"";
                    var tPropertyId = lRelevancy.get("tPropertyId")!=null?lRelevancy.get("tPropertyId").toString():"";
                    var sPropertyId = lRelevancy.get("sPropertyId")!=null?lRelevancy.get("sPropertyId").toString():"";
                    if (!deviceId.isEmpty()) {
                        var bindDevice = ReallinksEventBus.getDevices().get(deviceId);
                        if (bindDevice != null) {
                            bindDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(propertyMetadata -> expands.set(propertyMetadata.getExpands()));
                            // The protocol is replaced whenever the bound device is found, even if
                            // its tPropertyId property is absent. With several entries, the
                            // protocol of the last bound device found is the one that stays.
                            device.updateProtocol(bindDevice.getProtocol().get());
                        }
                    }
                    if (expands.get() != null) {
                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                            for (Map.Entry<String, Object> entry : expands.get().entrySet()) {
                                // Every expand key except the scaling factor, B and report method
                                // keys is copied with put, so matching local keys are overwritten
                                // and other local keys are kept. For example, if the bound
                                // property has three keys and one is the scaling factor, two are
                                // written.
                                if (!entry.getKey().equals(ExpandType.SCALINGFACTOR.getName()) && !entry.getKey().equals(ExpandType.B.getName()) && !entry.getKey().equals(ExpandType.REPORTMETHOD.getName())) {
                                    propertyMetadata.getExpands().put(entry.getKey(), entry.getValue());
                                }
                            }
                        });
                    }
                }
            }
        });

        return controller;
    }

    /**
     * These are the devices this controller commands; syncStopProperties iterates the values of
     * this map.
     */
    private Map<String, Device> devices;

    private Map<String, String> config;

    @Override
    protected String getControllerType() {
        return "spray";
    }

    @Override
    public void addDevice(Device device) {
        super.addDevice(device);
        // Calls super first, then runs the same relevancy copy as the factory for this single
        // device. The holder is reset per entry so a failed lookup copies nothing.
        AtomicReference<Map<String, Object>> expands = new AtomicReference<>(null);
        var bindL = device.getExpand("bind").isPresent() ? (LinkedHashMap) device.getExpand("bind").get() : null;
        if (bindL != null) {
            var relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList<>();
            for (Object r : relevancys) {
                expands.set(null);
                var lRelevancy = (LinkedHashMap) r;
                var deviceId = lRelevancy.get("deviceId")!=null?lRelevancy.get("deviceId").toString():"";
                var tPropertyId = lRelevancy.get("tPropertyId")!=null?lRelevancy.get("tPropertyId").toString():"";
                var sPropertyId = lRelevancy.get("sPropertyId")!=null?lRelevancy.get("sPropertyId").toString():"";
                if (!deviceId.isEmpty()) {
                    var bindDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (bindDevice != null) {
                        bindDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(propertyMetadata -> expands.set(propertyMetadata.getExpands()));
                        device.updateProtocol(bindDevice.getProtocol().get());
                    }
                }
                if (expands.get() != null) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        for (Map.Entry<String, Object> entry : expands.get().entrySet()) {
                            if (!entry.getKey().equals(ExpandType.SCALINGFACTOR.getName()) && !entry.getKey().equals(ExpandType.B.getName()) && !entry.getKey().equals(ExpandType.REPORTMETHOD.getName())) {
                                propertyMetadata.getExpands().put(entry.getKey(), entry.getValue());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Opening and closing issue no commands for this controller type.
     */
    @Override
    protected void open(ModeType type) {

    }

    @Override
    protected void close() {

    }

    /**
     * No base scene config or run-time sync is produced for spray devices.
     */
    @Override
    public void createBaseSceneConfig() {

    }

    @Override
    public void syncRunProperties() {

    }

    @Override
    public void syncStopProperties() {
        // Sends switch-off to each device whose state is not ALONE, so ALONE devices keep their
        // current switch value.
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> setSwitch(device, false));
    }

    @Override
    public void changeScene(Scene scene) {
        // Only records the scene and sends nothing to devices.
        setCurrentScene(scene);
    }

    /**
     * An unknown propertyId is logged and then ignored. Enum values must be a String and boolean
     * values a Boolean, or the cast throws ClassCastException. Number values are passed through
     * unconverted, and any other metadata type only logs an error.
     */
    public void setSprayProperty(Device device, String propertyId, Object value) {
        LOG.info("control device->" + device.getDeviceId() + " property-> " + propertyId + " value->" + value);
        device.getPropertyMetadataWithId(propertyId).ifPresent(propertyMetadata -> {
            if (propertyMetadata.getMetaDataType() instanceof EnumType) {
                controlEnumTypeProperty(device, propertyMetadata, (String) value);
            } else if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
                controlBoolTypeProperty(device, propertyMetadata, (Boolean) value);
            } else if (propertyMetadata.getMetaDataType() instanceof NumberType) {
                controlNumTypeProperty(device, propertyMetadata, value);
            } else {
                LOG.error("don't support this metaDataType");
            }
        });
    }
}
