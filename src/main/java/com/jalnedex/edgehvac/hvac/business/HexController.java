/*
 * Controls a group of devices as one unit and keeps bound properties in step. When a device
 * enters, through of() or addDevice(), each entry in the "relevancy" list of its "bind" expand can
 * name a device from ReallinksEventBus.getDevices(). That bound device's protocol is copied onto
 * the entering device, and most expand keys of the bound property are merged into the entering
 * device's own property. Opening sets the mode, switch, pump and target temperatures on every
 * device that is not ALONE, with temperatures read from JSON in config. Each setter writes to the
 * properties that relevancy entries map to its funcType, then to the property with its own id. The
 * sync methods either resend pending setpoints and the switch, or stop pumps and rates.
 */
package com.jalnedex.edgehvac.hvac.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.ModeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates the setters that of() calls. It generates no getDevices or getConfig, because
 * both are written out below, where they override Controller's methods. Equality also includes
 * Controller's fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HexController extends Controller {
    private static final Logger LOG = LoggerFactory.getLogger(HexController.class);
    /**
     * Holds the map passed to of() by reference, so changes a caller later makes to that map are
     * seen by open, close and the sync methods.
     */
    private Map<String, Device> devices;
    /**
     * Stays null unless of() supplies a map. When it is null, initDeviceCapacity skips every
     * target temperature. It is read only for the JSON strings under "suTempHex" and "reTempHex".
     */
    private Map<String, String> config = null;

    /**
     * Hex控制器实例化函数
     *
     * @param devices 热泉机设备列表
     * @param config  热泉机控制配置
     * @return Hex控制器
     */
    public static HexController of(Map<String, Device> devices, Map<String, String> config) {
        HexController controller = new HexController();
        controller.setDevices(devices);
        controller.setConfig(config);
        devices.values().forEach(device -> {
            // Declared once per device and cleared for each relevancy entry, so an entry whose bound
            // device or property is missing copies nothing.
            AtomicReference<Map<String,Object>> expands = new AtomicReference<>(null);
            // A device with no "bind" expand gets null here and is skipped entirely. The expand
            // must be a LinkedHashMap, as parsed JSON objects are, or the cast fails.
            LinkedHashMap bindL = device.getExpand("bind").isPresent() ? (LinkedHashMap) device.getExpand("bind").get() :
                    null;
            if (bindL != null) {
                // A missing "relevancy" key becomes an empty list, so the loop body never runs.
                ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
                for (Object relevancy : relevancys) {
                    expands.set(null);
                    LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                    // Missing keys become "". An empty deviceId skips the lookup, so expands stays
                    // null and the entry copies nothing.
                    String deviceId = lRelevancy.get("deviceId") != null ? lRelevancy.get("deviceId").toString() : "";
                    String tPropertyId = lRelevancy.get("tPropertyId") != null ? lRelevancy.get("tPropertyId").toString() : "";
                    String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                    if (!deviceId.isEmpty()) {
                        // An id with no matching device gives null. The entry is then skipped,
                        // leaving this device's protocol and properties unchanged.
                        Device bindDevice = ReallinksEventBus.getDevices().get(deviceId);
                        if (bindDevice != null) {
                            // Stores the bound property's own expands map, not a copy, so the
                            // values put below are the same objects the bound property holds.
                            bindDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(propertyMetadata -> expands.set(propertyMetadata.getExpands()));
                            // The protocol is copied whenever the bound device exists, even when
                            // it has no property with id tPropertyId and no expands are merged.
                            device.updateProtocol(bindDevice.getProtocol().get());
                        }
                    }
                    // Non-null only when this entry's bound device had the tPropertyId property. A
                    // device without the sPropertyId property then simply gets nothing.
                    if (expands.get() != null) {
                        device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                            expands.get().entrySet().forEach(entry -> {
                                // Skips the scaling factor, B and report method keys, so the
                                // entering property keeps its own values for those three. Every
                                // other key is put and overwrites any same-named key already
                                // there. For example, if the bound expands hold the three skipped
                                // keys plus two others, only the two others are added.
                                if (!(entry.getKey().equals(ExpandType.SCALINGFACTOR.getName())
                                        || entry.getKey().equals(ExpandType.B.getName())
                                        || entry.getKey().equals(ExpandType.REPORTMETHOD.getName()))) {
                                    propertyMetadata.getExpands().put(entry.getKey(), entry.getValue());
                                }
                            });
                        });
                    }
                }
            }
        });
        // Returned even when no device had a bind, in which case the only change is the two fields
        // being set.
        return controller;
    }

    @Override
    public Map<String, Device> getDevices() {
        return this.devices;
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }

    @Override
    protected String getControllerType() {
        // Type tag this controller reports to Controller.
        return "hex";
    }

    /**
     * 获取默认 供水温度数据
     */
    public PropertyMetadata getDefaultSuTemp() {
        // Lets the lambda below pass its result out. It stays null when no device qualifies, so
        // callers can get null.
        AtomicReference<PropertyMetadata> suTempMetadata = new AtomicReference<>();
        // Picks the first device, in the devices map's iteration order, whose "suTemp" property
        // exists and has a non-null value. A device whose suTemp value is still null is passed
        // over.
        getDevices().values().stream().filter(device -> {
            Optional<PropertyMetadata> metadata = device.getPropertyMetadataWithId("suTemp");
            return metadata.isPresent() && metadata.get().getValue() != null;
        }).findFirst().ifPresent(device -> {
            // The filter has already proved this lookup present, so get() cannot be empty here.
            suTempMetadata.set(device.getPropertyMetadataWithId("suTemp").get());
        });
        return suTempMetadata.get();
    }

    @Override
    public void addDevice(Device device) {
        // The device is registered through Controller first, then goes through the same bind merge
        // of() runs.
        super.addDevice(device);
        // Same bind merge as in of(), repeated for devices added later, and cleared for each entry
        // in the same way.
        AtomicReference<Map<String,Object>> expands = new AtomicReference<>(null);
        LinkedHashMap bindL = device.getExpand("bind").isPresent() ? (LinkedHashMap) device.getExpand("bind").get() :
                null;
        if (bindL != null) {
            ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
            for (Object relevancy : relevancys) {
                expands.set(null);
                LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                String deviceId = lRelevancy.get("deviceId") != null ? lRelevancy.get("deviceId").toString() : "";
                String tPropertyId = lRelevancy.get("tPropertyId") != null ? lRelevancy.get("tPropertyId").toString() : "";
                String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                if (!deviceId.isEmpty()) {
                    Device bindDevice = ReallinksEventBus.getDevices().get(deviceId);
                    if (bindDevice != null) {
                        bindDevice.getPropertyMetadataWithId(tPropertyId).ifPresent(propertyMetadata -> expands.set(propertyMetadata.getExpands()));
                        // As in of(), the protocol comes from the bound device whether or not the
                        // tPropertyId metadata was found.
                        device.updateProtocol(bindDevice.getProtocol().get());
                    }
                }
                if (expands.get() != null) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        expands.get().entrySet().forEach(entry -> {
                            if (!(entry.getKey().equals(ExpandType.SCALINGFACTOR.getName())
                                    || entry.getKey().equals(ExpandType.B.getName())
                                    || entry.getKey().equals(ExpandType.REPORTMETHOD.getName()))) {
                                propertyMetadata.getExpands().put(entry.getKey(), entry.getValue());
                            }
                        });
                    });
                }
            }
        }
        // Capacity is initialised after the bind step above has set this device's protocol and
        // expands.
        if (getCurrentSysState().getSystemSwitch()) {
            // 添加的新热泉机与当前模式保持一致
            initDeviceCapacity(device);
        }
    }

    /**
     * 开启控制
     */
    @Override
    protected void open(ModeType type) {
        // An unsupported mode leaves every device untouched and only logs.
        if (!checkIsVisible(type)) {
            LOG.info("open type not support!");
            return;
        }
        // Devices in the ALONE state are left out. initDeviceCapacity reads the current mode type
        // itself rather than using the type passed to open.
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(this::initDeviceCapacity);
    }

    /**
     * 初始化设备容量
     *
     * @param device 设备类
     */
    private void initDeviceCapacity(Device device) {
        // Uses the controller's current mode, so addDevice and open apply the same mode. A mode
        // that fails checkIsVisible makes this a no-op.
        ModeType type = getCurrentModeType();
        if (!checkIsVisible(type)) {
            return;
        }
        LOG.info("set device->" + device.getDeviceId() + " mode type->" + type);
        // Order per device: mode first, then the switch on, then the pump on, then temperatures
        // only if config exists.
        setMode(device, type);
        LOG.info("open device->" + device.getDeviceId() + " switch");
        setSwitch(device, true);
        setPumpSetRate(device, true);
        // Without config the device is switched on and pumped but gets no target temperatures.
        if (config != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                String suTempHexJson = config.get("suTempHex");
                // Expects suTempHex to be a JSON object keyed by type.toStr(). For example, an
                // entry with value 45 for the current mode gives value 45, and asInt turns a
                // non-numeric text node into 0. A missing key or a null string throws, which the
                // catch below handles.
                int value = mapper.readTree(suTempHexJson).get(type.toStr()).asInt();
                // Heating writes heSuTarTemp. Every other visible mode writes coSuTarTemp. Both
                // paths then also write the shared suTarTemp.
                if (type.equal(ModeType.HEATING)) {
                    setHeSuTarTemp(device, value);
                } else {
                    setCoSuTarTemp(device, value);
                }
                setSuTarTemp(device, value);
                // Parsed only after the supply temperatures have been sent, so an exception on the
                // supply side also leaves reTarTemp unset.
                String reTempHexJson = config.get("reTempHex");
                value = mapper.readTree(reTempHexJson).get(type.toStr()).asInt();
                setReTarTemp(device, value);
            } catch (Exception e) {
                // Logs and returns normally. Commands already sent, such as the mode, switch and
                // pump, are not undone.
                LOG.error("init device capacity failure, exception->", e);
            }
        }
    }

    /**
     * 关闭控制
     */
    @Override
    protected void close() {
        // Unlike syncStopProperties, this also turns the switch off. ALONE devices are again left
        // alone.
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            setSwitch(device, false);
            setPumpSetRate(device, false);
            setWwwSetRate(device, 0);
        });
    }


    /**
     * 创建基础场景配置
     */
    @Override
    public void createBaseSceneConfig() {
    }


    @Override
    public void syncRunProperties() {
        // A mode that is not visible turns the run sync into a full close.
        if (!checkIsVisible(getCurrentModeType())) {
            close();
            return;
        }
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            // Resends only a pending setpoint, that is, one whose sValue is non-null and unequal
            // to the reported value. For example, sValue 45 with value 40 sends 45, while 45 and
            // 45 sends nothing.
            device.getPropertyMetadataWithId("suTarTemp").filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                LOG.info("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
            });
            device.getPropertyMetadataWithId("reTarTemp").filter(propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                LOG.info("sync device->" + device.getDeviceId() + " property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device, propertyMetadata, propertyMetadata.getSValue());
            });
            // 优先以开关反馈判断设备是否已开启
            String propertyId = device.getPropertyMetadataWithId("switchFdbk").isPresent() ?
                    "switchFdbk" : "switch";
            // Fires only when the reading is present and not Boolean true. A null reading sends
            // nothing, and a false one turns the device on. The command always goes to "switch",
            // even when the reading came from "switchFdbk".
            device.getPropertyMetadataWithId(propertyId).filter(propertyMetadata -> propertyMetadata.getValue() != null && !Objects.equals(propertyMetadata.getValue(), true)).ifPresent(propertyMetadata -> {
                device.getPropertyMetadataWithId("switch").ifPresent(switchProperty -> {
                    LOG.info("sync device->" + device.getDeviceId() + " property->" + switchProperty.getId() + " svalue->" + true);
                    controlBoolTypeProperty(device, switchProperty, true);
                });
            });
        });
    }

    /**
     * 停止运行同步属性
     */
    @Override
    public void syncStopProperties() {
        // Stops the pump and sets the rate to 0 but leaves each device's switch as it is.
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            setPumpSetRate(device, false);
            setWwwSetRate(device, 0);
        });
    }

    @Override
    public void changeScene(Scene scene) {
        // Only records the scene through Controller. No device commands are sent here.
        setCurrentScene(scene);
    }

    /**
     * Sends the value to every property that a relevancy entry with funcType "suTarTemp" maps via
     * sPropertyId, then to the device's own suTarTemp. None of these writes checks the current
     * value, so the same value is resent.
     */
    public void setSuTarTemp(Device device, Object value) {
        if (device.getExpand("bind").isPresent()) {
            LinkedHashMap bindL = (LinkedHashMap) device.getExpand("bind").get();
            ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
            for (Object relevancy : relevancys) {
                LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                String funcType = lRelevancy.get("funcType") != null ? lRelevancy.get("funcType").toString() : "";
                String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "suTarTemp")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        LOG.info("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " suTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(device, propertyMetadata, value);
                    });
                }
            }
        }
        device.getPropertyMetadataWithId("suTarTemp").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " suTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });

    }

    /**
     * Same pattern as setSuTarTemp, with funcType and property id "coSuTarTemp".
     * initDeviceCapacity calls it for non-heating modes.
     */
    public void setCoSuTarTemp(Device device, Object value) {
        if (device.getExpand("bind").isPresent()) {
            LinkedHashMap bindL = (LinkedHashMap) device.getExpand("bind").get();
            ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
            for (Object relevancy : relevancys) {
                LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                String funcType = lRelevancy.get("funcType") != null ? lRelevancy.get("funcType").toString() : "";
                String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "coSuTarTemp")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        LOG.info("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " coSuTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(device, propertyMetadata, value);
                    });
                }
            }
        }
        device.getPropertyMetadataWithId("coSuTarTemp").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " coSuTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * Same pattern with "heSuTarTemp", used by initDeviceCapacity in heating mode.
     */
    public void setHeSuTarTemp(Device device, Object value) {
        if (device.getExpand("bind").isPresent()) {
            LinkedHashMap bindL = (LinkedHashMap) device.getExpand("bind").get();
            ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
            for (Object relevancy : relevancys) {
                LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                String funcType = lRelevancy.get("funcType") != null ? lRelevancy.get("funcType").toString() : "";
                String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "heSuTarTemp")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        LOG.info("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " heSuTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(device, propertyMetadata, value);
                    });
                }
            }
        }
        device.getPropertyMetadataWithId("heSuTarTemp").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " heSuTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * Same pattern with "reTarTemp". Both initDeviceCapacity and, through controlNumTypeProperty
     * directly, syncRunProperties write this property.
     */
    public void setReTarTemp(Device device, Object value) {
        if (device.getExpand("bind").isPresent()) {
            LinkedHashMap bindL = (LinkedHashMap) device.getExpand("bind").get();
            ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
            for (Object relevancy : relevancys) {
                LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                String funcType = lRelevancy.get("funcType") != null ? lRelevancy.get("funcType").toString() : "";
                String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "reTarTemp")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        LOG.info("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " reTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(device, propertyMetadata, value);
                    });
                }
            }
        }
        device.getPropertyMetadataWithId("reTarTemp").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " reTarTemp, value->" + propertyMetadata.getValue() + " svalue->" + value);
            controlNumTypeProperty(device, propertyMetadata, value);
        });
    }

    /**
     * Bound properties with funcType "wwwSetRate" get the value unconditionally. The device's own
     * wwwSetRate property is written only when the value changes.
     */
    public void setWwwSetRate(Device device, Object value) {
        if (device.getExpand("bind").isPresent()) {
            LinkedHashMap bindL = (LinkedHashMap) device.getExpand("bind").get();
            ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
            for (Object relevancy : relevancys) {
                LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                String funcType = lRelevancy.get("funcType") != null ? lRelevancy.get("funcType").toString() : "";
                String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "wwwSetRate")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        LOG.info("set device->" + device.getDeviceId() + " funcType->" + funcType + " wwwSetRate, value->" + propertyMetadata.getValue() + " svalue->" + value);
                        controlNumTypeProperty(device, propertyMetadata, value);
                    });
                }
            }
        }
        device.getPropertyMetadataWithId("wwwSetRate").ifPresent(propertyMetadata -> {
            // Uses equals, so null is never sent, and a value equal to the current one is skipped.
            // For example, close() sending 0 to a property already at 0 sends nothing.
            if (value != null && !value.equals(propertyMetadata.getValue())) {
                LOG.info("set device->" + device.getDeviceId() + " wwwSetRate, value->" + propertyMetadata.getValue() + " svalue->" + value);
                controlNumTypeProperty(device, propertyMetadata, value);
            }
        });
    }

    /**
     * Boolean form of the same pattern: bound "wwwSetRateSwitch" properties are always written
     * through controlBoolTypeProperty.
     */
    public void setWwwSetRateSwitch(Device device, Boolean state) {
        if (device.getExpand("bind").isPresent()) {
            LinkedHashMap bindL = (LinkedHashMap) device.getExpand("bind").get();
            ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
            for (Object relevancy : relevancys) {
                LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                String funcType = lRelevancy.get("funcType") != null ? lRelevancy.get("funcType").toString() : "";
                String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "wwwSetRateSwitch")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        LOG.info("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " wwwSetRateSwitch, value->" + propertyMetadata.getValue() + " svalue->" + state);
                        controlBoolTypeProperty(device, propertyMetadata, state);
                    });
                }
            }
        }
        device.getPropertyMetadataWithId("wwwSetRateSwitch").ifPresent(propertyMetadata -> {
            // This null and no-change check guards only the device's own wwwSetRateSwitch
            // property, not the bound ones above.
            if (state != null && !state.equals(propertyMetadata.getValue())) {
                LOG.info("set device->" + device.getDeviceId() + " wwwSetRateSwitch, value->" + propertyMetadata.getValue() + " svalue->" + state);
                controlBoolTypeProperty(device, propertyMetadata, state);
            }
        });
    }

    /**
     * Called with true by initDeviceCapacity and with false by close and syncStopProperties. Bound
     * "pumpSetRate" properties are always written, and the own property only on change.
     */
    public void setPumpSetRate(Device device, Boolean state) {
        if (device.getExpand("bind").isPresent()) {
            LinkedHashMap bindL = (LinkedHashMap) device.getExpand("bind").get();
            ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList) bindL.get("relevancy") : new ArrayList();
            for (Object relevancy : relevancys) {
                LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                String funcType = lRelevancy.get("funcType") != null ? lRelevancy.get("funcType").toString() : "";
                String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                if (Objects.equals(funcType, "pumpSetRate")) {
                    device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                        LOG.info("set device->" + device.getDeviceId() + " sPropertyId->" + sPropertyId + " pumpSetRate, value->" + propertyMetadata.getValue() + " svalue->" + state);
                        controlBoolTypeProperty(device, propertyMetadata, state);
                    });
                }
            }
        }
        device.getPropertyMetadataWithId("pumpSetRate").ifPresent(propertyMetadata -> {
            // Skips a null state and any state equal to the reported value, so repeated stop syncs
            // do not resend false.
            if (state != null && !state.equals(propertyMetadata.getValue())) {
                LOG.info("set device->" + device.getDeviceId() + " pumpSetRate, value->" + propertyMetadata.getValue() + " svalue->" + state);
                controlBoolTypeProperty(device, propertyMetadata, state);
            }
        });
    }

    /**
     * No-argument constructor used by of(), which then fills both fields through the Lombok
     * setters.
     */
    public HexController() {
    }

}
