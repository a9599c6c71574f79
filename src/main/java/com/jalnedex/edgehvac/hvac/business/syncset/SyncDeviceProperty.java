/*
 * Pushes the system's stop or run state down to every device whose state is not ALONE, then has
 * five controllers sync their own properties. The stop path turns each device's switch off and the
 * run path sets each device's mode. Each reads the feedback property when the device has one but
 * writes the plain property, and sends a command only on a mismatch. One shared instance is
 * created lazily by getInstance.
 */
package com.jalnedex.edgehvac.hvac.business.syncset;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import static com.jalnedex.edgehvac.hvac.common.PropertyType.MODE;
import static com.jalnedex.edgehvac.hvac.common.PropertyType.MODEFDBK;
import static com.jalnedex.edgehvac.hvac.common.PropertyType.SWITCH;
import static com.jalnedex.edgehvac.hvac.common.PropertyType.SWITCHFDBK;

public class SyncDeviceProperty {

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check also sees a fully
     * built object.
     */
    private static volatile SyncDeviceProperty instance = null;

    public static SyncDeviceProperty getInstance() {
        if (instance == null) {
            synchronized (SyncDeviceProperty.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (instance == null) {
                    instance = new SyncDeviceProperty();
                }
            }
        }

        return instance;
    }

    /**
     * Every non-ALONE device is switched off first, then each controller's stop sync runs in the
     * order written.
     */
    public void syncPropertiesInStop() {
        ReallinksEventBus.getDevices().values().stream()
                .filter(device -> device.getState() != DeviceState.ALONE)
                .forEach(device -> syncSwitch(device,false));

        ReallinksEventBus.energyController.syncStopProperties();
        ReallinksEventBus.freshAirController.syncStopProperties();
        ReallinksEventBus.hexController.syncStopProperties();
        ReallinksEventBus.hmiController.syncStopProperties();
        ReallinksEventBus.extendController.syncStopProperties();
    }

    /**
     * Mirrors the stop path: the mode is set on each non-ALONE device before the controllers' run
     * sync.
     */
    public void syncPropertiesInRunning(String mode) {
        ReallinksEventBus.getDevices().values().stream()
                .filter(device -> device.getState() != DeviceState.ALONE)
                .forEach(device -> syncMode(device,mode));

        ReallinksEventBus.energyController.syncRunProperties();
        ReallinksEventBus.freshAirController.syncRunProperties();
        ReallinksEventBus.hexController.syncRunProperties();
        ReallinksEventBus.hmiController.syncRunProperties();
        ReallinksEventBus.extendController.syncRunProperties();
    }

    private void syncSwitch(Device device, boolean state) {

        // Reads switchFdbk when present, else switch; the command always targets switch, so a
        // device that has only switchFdbk is never commanded.
        final String propertyId = device.getPropertyMetadataWithId(SWITCHFDBK).isPresent() ? SWITCHFDBK : SWITCH;

        // A null reading sends nothing, and so does a reading already equal to state; switchFdbk
        // true with state false calls controlBoolTypeProperty(device, switch, false).
        device.getPropertyMetadataWithId(propertyId)
                .filter(propertyMetadata -> propertyMetadata.getValue() != null && (Boolean) propertyMetadata.getValue() != state)
                .ifPresent(propertyMetadata -> device.getPropertyMetadataWithId(SWITCH).ifPresent(
                        switchProperty -> Controller.controlBoolTypeProperty(device, switchProperty, state))
                );
    }

    private void syncMode(Device device, String mode) {

        final String propertyId = device.getPropertyMetadataWithId(MODEFDBK).isPresent() ? MODEFDBK : MODE;

        device.getPropertyMetadataWithId(propertyId)
                .filter(propertyMetadata -> {
                    final EnumType metaDataType = (EnumType)propertyMetadata.getMetaDataType();
                    // Maps the raw stored value back to its enum key through the property's
                    // EnumType; the cast requires the mode property to be enum typed.
                    final String enumKey = metaDataType.getElementKey(propertyMetadata.getValue());
                    // An unmapped value gives a null key and counts as a mismatch; contains is a
                    // substring test, so target "heating" against key "refrigeration" sends
                    // controlEnumTypeProperty, while a key containing "heating" sends nothing.
                    return enumKey == null || !enumKey.contains(mode);
                }).ifPresent(propertyMetadata -> device.getPropertyMetadataWithId(MODE).ifPresent(
                        modeProperty -> Controller.controlEnumTypeProperty(device, modeProperty, mode))
        );
    }
}
