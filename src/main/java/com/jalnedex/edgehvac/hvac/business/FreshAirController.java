/*
 * Drives fresh-air units through the shared Controller helpers. Opening a mode sets each device's
 * mode and writes setpoints read from the JSON strings in config, keyed by mode. Closing writes
 * false to the switch, valve and auxiliary flags. A per-device scene file is built from the config
 * fan speeds. Changing the scene, or adding a device while the system is on, applies the scene's
 * fan speed and valve states. Panel changes that arrive on the event bus are written back into the
 * current scene. Most loops skip devices in the ALONE state; createBaseSceneConfig and
 * setSuAirFanSp(String) do not.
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
import com.jalnedex.edgehvac.hvac.common.RLEventType;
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

@Data
@EqualsAndHashCode(callSuper = true)
public class FreshAirController  extends Controller{
    private final static Logger LOG = LoggerFactory.getLogger(FreshAirController.class);

    /**
     * Every loop here walks only the values of this map; its keys are never read in this class.
     */
    private Map<String, Device> devices;
    /**
     * Each value read here is a JSON object string keyed by a mode's toStr(), for example
     * suAirTemp holding a number per mode and suAirFanSp or exAirFanSp holding a fan-speed key per
     * mode.
     */
    private Map<String,String> config;

    /**
     * Both maps must be set before createBaseSceneConfig runs, because it reads devices and
     * config['suAirFanSp'].
     */
    public static FreshAirController of(Map<String, Device> devices, Map<String, String> config) {
        FreshAirController controller = new FreshAirController();
        controller.setDevices(devices);
        controller.setConfig(config);
        controller.createBaseSceneConfig();
        return controller;
    }

    @Override
    protected String getControllerType(){
        return "freshAir";
    }

    /**
     * If several non-ALONE devices have a value, the last one visited in map-value order wins. The
     * result is null when none has a value. The property's type must be an EnumType, and the raw
     * value is turned back into its element key.
     */
    public String getSuAirSetFanSp(){
        AtomicReference<String> elementKey = new AtomicReference<>();
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            Optional<PropertyMetadata> suAirSetFanSpProperty = device.getPropertyMetadataWithId("suAirSetFanSp");
            suAirSetFanSpProperty.filter(propertyMetadata -> propertyMetadata.getValue() != null).ifPresent(propertyMetadata -> {
                EnumType enumType = (EnumType) propertyMetadata.getMetaDataType();
                elementKey.set(enumType.getElementKey(propertyMetadata.getValue()));
            });
        });
        return elementKey.get();
    }

    public void addDevice(Device device){
        super.addDevice(device);
        // Without this check, a device added while the system is off gets no scene file, mode or
        // setpoints until the next open. When the check passes, the scene file is rebuilt without
        // the existence check that createBaseSceneConfig makes.
        if(getCurrentSysState().getSystemSwitch()){
            createBaseSceneConfigWithDevice(device);
            initDeviceCapacity(device);
            updateDeviceCapacity(device);
        }
    }

    @Override
    protected void open(ModeType type){
        if(!checkIsVisible(type)){
            LOG.info("open type not support!");
            return;
        }
        // Every non-ALONE device gets the current mode and setpoints.
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(this::initDeviceCapacity);
    }

    /**
     * The mode is written only when one of the device's mode enums offers it. The setpoints are
     * written for any visible mode except VENTILATE, which keeps the mode write but gets no
     * targets.
     */
    private void initDeviceCapacity(Device device){
        ModeType type = this.getCurrentModeType();
        boolean state = checkIsSupportMode(type,device);
        if(!checkIsVisible(type)){
            return;
        }
        if(state){
            LOG.info("set device->" + device.getDeviceId() + " mode type->" + type);
            setMode(device,type);
        }
        if(config != null){
            if(type.equal(ModeType.VENTILATE)){
                return;
            }
            // The five writes run in order inside one try block. If a config key or a mode entry
            // is missing, get() returns null and the asInt or asText call throws. The earlier
            // writes then stand, the later ones are skipped, and only a log line records it.
            try{
                ObjectMapper mapper = new ObjectMapper();
                int value;
                String suAirTempJson = config.get("suAirTemp");
                // For example, if config suAirTemp holds 22 under the current mode's key, then 22
                // becomes the supply-air target.
                value = mapper.readTree(suAirTempJson).get(type.toStr()).asInt();
                setSuAirTarTemp(device,value);

                String suAirDewpJson = config.get("suAirDewP");
                value = mapper.readTree(suAirDewpJson).get(type.toStr()).asInt();
                setSuAirTarDewP(device,value);

                String reAirTempJson = config.get("reAirTemp");
                value = mapper.readTree(reAirTempJson).get(type.toStr()).asInt();
                setReAirTarTemp(device,value);

                String reAirDewpJson = config.get("reAirDewP");
                value = mapper.readTree(reAirDewpJson).get(type.toStr()).asInt();
                setReAirTarDewP(device,value);

                String exAirFanSpJson = config.get("exAirFanSp");
                String fansp = mapper.readTree(exAirFanSpJson).get(type.toStr()).asText();
                setExAirFanSp(device,fansp);
            }catch (Exception e){
                LOG.error("init device capacity failure, exception->",e);
            }
        }
    }

    /**
     * Every non-ALONE device gets false for the switch, both valve states and the three auxiliary
     * flags. The last three writes are skipped when the device already reports false.
     */
    @Override
    protected void close(){
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            setSwitch(device,false);
            setReAirValStat(device,false);
            setFrAirValStat(device,false);
            setSuAirDhSetRate(device,false);
            setSuAirRhSwitch(device,false);
            setSuAirAhSwitch(device,false);
        });
    }

    public void createBaseSceneConfig(){
        devices.values().forEach(device -> {
            // Only devices with no scene file at the scene path plus device id get one, so later
            // edits to the fan speeds in config do not reach devices that already have a file.
            if(FileUtil.exist(Scene.getScenePath() + device.getDeviceId())){
                return;
            }
            createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * Four entries are built, one per mode, under keys of the form AUTO name + "-" + mode.
     * updateDeviceCapacity looks up exactly this form, so it finds an entry only when the current
     * scene type is AUTO. Any failure, such as a missing config key, is logged, and nothing is
     * stored.
     */
    private void createBaseSceneConfigWithDevice(Device device){
        try{
            SceneData sceneData = new SceneData();
            sceneData.setDeviceType("freshair");
            sceneData.setDeviceId(device.getDeviceId());
            ObjectMapper mapper = new ObjectMapper();
            String suAirFanSpJson = config.get("suAirFanSp");

            String fansp = mapper.readTree(suAirFanSpJson).get(ModeType.REFRIGERATION.toStr()).asText();
            SceneData.Scene rScene = createScene(fansp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.REFRIGERATION.toStr() ,rScene);
            fansp = mapper.readTree(suAirFanSpJson).get(ModeType.HEATING.toStr()).asText();
            SceneData.Scene hScene = createScene(fansp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.HEATING.toStr() ,hScene);
            fansp = mapper.readTree(suAirFanSpJson).get(ModeType.DEHUMIDITY.toStr()).asText();
            SceneData.Scene dScene = createScene(fansp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.DEHUMIDITY.toStr() ,dScene);
            // the ventilate scene uses the refrigeration fan speed
            fansp = mapper.readTree(suAirFanSpJson).get(ModeType.REFRIGERATION.toStr()).asText();
            SceneData.Scene vScene = createScene(fansp);
            sceneData.getSceneContent().put(SceneType.AUTO.getName() + "-" + ModeType.VENTILATE.toStr() ,vScene);
            new AutoScene().storeDeviceSceneData(device.getDeviceId(),sceneData.toJson(SceneData.class));
        }catch (Exception e){
            LOG.error("create baseScene config",e);
        }
    }

    /**
     * Each scene starts with the fresh-air valve open and the return valve closed. The deenergy
     * and denoise parameters are stored but never read in this class.
     */
    private SceneData.Scene createScene(String fansp){
        SceneData.Scene cscene = new SceneData.Scene();
        cscene.getParams().put("suAirSetFanSp",fansp);
        cscene.getParams().put("frAirValStat",true);
        cscene.getParams().put("reAirValStat",false);
        cscene.getParams().put("deenergy","close");
        cscene.getParams().put("denoise","close");
        return cscene;
    }

    // switch on above 10 degrees, off below 5, otherwise leave the device as it is
    private void runProtectRule(){
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE
                && device.getPropertyMetadataWithId("suAirTemp").isPresent()
                && device.getPropertyMetadataWithId("switch").isPresent()).forEach(device -> {
            PropertyMetadata suAirTempProperty = device.getPropertyMetadataWithId("suAirTemp").get();
            // The value is parsed from its string form. A reading of exactly 10 or exactly 5 also
            // leaves the switch unchanged.
            Float suAirTemp = suAirTempProperty.getValue() == null ? null : Float.parseFloat(String.valueOf(suAirTempProperty.getValue()));
            if(suAirTemp != null){
                if(suAirTemp > 10){
                    setSwitch(device,true);
                }else if(suAirTemp < 5){
                    setSwitch(device,false);
                }
            }
        });
    }

    /**
     * When the current mode is not visible, every device is closed instead.
     */
    public void syncRunProperties(){
        if(!checkIsVisible(this.getCurrentModeType())){
            close();
            return;
        }
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {

            // A target whose sValue differs from its value, compared with equals so that values of
            // different types count as different, is sent again. The same applies to the three
            // target blocks that follow.
            device.getPropertyMetadataWithId("suAirTarTemp").filter(
                    propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                LOG.info("sync device->"+device.getDeviceId()+" property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device,propertyMetadata,propertyMetadata.getSValue());
            });

            device.getPropertyMetadataWithId("suAirTarDewP").filter(
                    propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                LOG.info("sync device->"+device.getDeviceId()+" property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device,propertyMetadata,propertyMetadata.getSValue());
            });

            device.getPropertyMetadataWithId("reAirTarTemp").filter(
                    propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                LOG.info("sync device->"+device.getDeviceId()+" property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device,propertyMetadata,propertyMetadata.getSValue());
            });

            device.getPropertyMetadataWithId("reAirTarDewP").filter(
                    propertyMetadata -> propertyMetadata.getSValue() != null && !propertyMetadata.getSValue().equals(propertyMetadata.getValue())).ifPresent(propertyMetadata -> {
                LOG.info("sync device->"+device.getDeviceId()+" property->" + propertyMetadata.getId() + " svalue->" + propertyMetadata.getSValue());
                controlNumTypeProperty(device,propertyMetadata,propertyMetadata.getSValue());
            });

            // A device with a separate feedback property has its feedback compared with its own
            // sValue; otherwise the switch property is compared with its own sValue.
            boolean present = device.getPropertyMetadataWithId("switchFdbk").isPresent();
            String propertyId;
            if (present) {
                propertyId = "switchFdbk";
            } else {
                propertyId = "switch";
            }
            // Any mismatch writes true to the switch, whichever way the values differ. No write
            // happens when the read value is null.
            device.getPropertyMetadataWithId(propertyId)
                    .filter(propertyMetadata -> propertyMetadata.getValue() != null && !Objects.equals(propertyMetadata.getValue(), propertyMetadata.getSValue()))
                    .ifPresent(propertyMetadata ->
                            device.getPropertyMetadataWithId("switch")
                                    .ifPresent(switchProperty -> {
                                        LOG.info("sync device->"+device.getDeviceId()+" property->" + switchProperty.getId() + " svalue->" + true);
                                        controlBoolTypeProperty(device,switchProperty,true);
                                    }));
        });
        // The protect rule runs last, so a supply-air temperature below 5 switches a device off
        // even right after the step above switched it on.
        runProtectRule();
    }

    /**
     * The three auxiliary flags are forced to false on each non-ALONE device. The setters skip
     * devices that already report false, so repeated calls send nothing.
     */
    public void syncStopProperties(){
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(device -> {
            setSuAirDhSetRate(device,false);
            setSuAirRhSwitch(device,false);
            setSuAirAhSwitch(device,false);
        });
    }

    /**
     * The scene must be set first, because updateDeviceCapacity reads everything through
     * getCurrentScene().
     */
    public void changeScene(Scene scene){
        setCurrentScene(scene);
        //update devices
        devices.values().stream().filter(device -> device.getState() != DeviceState.ALONE).forEach(this::updateDeviceCapacity);
    }

    /**
     * Returns without writing when process yields null. Otherwise the scene content must hold an
     * entry for the current scene type name + "-" + current mode. Its suAirSetFanSp must be a
     * String, and its two valve states must be Booleans.
     */
    private void updateDeviceCapacity(Device device){
        String deviceSceneData = getCurrentScene().getDeviceSceneData(device.getDeviceId());
        SceneData sceneData = (SceneData) getCurrentScene().process(device,deviceSceneData);

        if(sceneData == null){
            return;
        }

        setSuAirFanSp(device,(String)sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr())
                .getParams().get("suAirSetFanSp"));

        setFrAirValStat(device,(Boolean)sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr())
                .getParams().get("frAirValStat"));

        setReAirValStat(device,(Boolean)sceneData.getSceneContent().get(getCurrentScene().getSceneType().getName() + "-" + getCurrentScene().getCurrentMode().toStr())
                .getParams().get("reAirValStat"));
    }

    /**
     * This is an event bus subscriber. Exceptions are logged and swallowed so they do not reach
     * the bus. Events are ignored while the system is off and while it starts (a mode change first
     * closes the devices, and those writes are no panel changes). Null values are skipped, so an
     * event can never clear a scene parameter.
     */
    @Subscribe
    public void noticeUpdatePropertyValue(HashMap<String, Object> content) {
        // Only suAirSetFanSp, frAirValStat and reAirValStat are forwarded, the three parameters
        // that updateDeviceCapacity reads back. The device id is taken from the event as it is.
        if(!getCurrentSysState().getSystemSwitch() || ReallinksEventBus.getEventType() == RLEventType.START){
            return;
        }
        try {
            String deviceId = (String) content.get("deviceId");
            if (content.get("suAirSetFanSp") != null) {
                getCurrentScene().updateSceneData(deviceId,"suAirSetFanSp",content.get("suAirSetFanSp"));
            }
            if (content.get("frAirValStat") != null) {
                getCurrentScene().updateSceneData(deviceId,"frAirValStat",content.get("frAirValStat"));
            }
            if (content.get("reAirValStat") != null) {
                getCurrentScene().updateSceneData(deviceId,"reAirValStat",content.get("reAirValStat"));
            }
        } catch (Exception e) {
            LOG.error("freshAir notice update propertyValue failure, exception->",e);
        }
    }

    /**
     * Every property whose id contains "mode" must have an EnumType. Matching is by substring, so
     * an element key that merely contains the mode string, for instance that string plus a suffix,
     * also counts. All matching properties are scanned even after a hit.
     */
    private boolean checkIsSupportMode(ModeType type,Device device){
        AtomicBoolean state = new AtomicBoolean(false);
        device.getProperties().stream().filter(propertyMetadata ->
                propertyMetadata.getId().contains("mode")).forEach(property -> {
            EnumType dataType = (EnumType)property.getMetaDataType();
            dataType.getElements().stream().filter(element ->
                    element.getKey().contains(Objects.requireNonNull(type.toStr()))).findFirst().ifPresent(element -> state.set(true));
        });

        return state.get();
    }

    /**
     * The write is skipped when the current value equals state by Boolean.equals, so a current
     * value of another type never matches. state must not be null. The two setters below follow
     * the same rule.
     */
    public void setSuAirDhSetRate(Device device,Boolean state){
        device.getPropertyMetadataWithId("suAirDhSetRate").ifPresent(propertyMetadata -> {
            if(state.equals(propertyMetadata.getValue())){
                return;
            }
            LOG.info("set device->" + device.getDeviceId() + " suAirDhSetRate, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    public void setSuAirRhSwitch(Device device,Boolean state){
        device.getPropertyMetadataWithId("suAirRhSwitch").ifPresent(propertyMetadata -> {
            if(state.equals(propertyMetadata.getValue())){
                return;
            }
            LOG.info("set device->" + device.getDeviceId() + " suAirRhSwitch, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    public void setSuAirAhSwitch(Device device,Boolean state){
        device.getPropertyMetadataWithId("suAirAhSwitch").ifPresent(propertyMetadata -> {
            if(state.equals(propertyMetadata.getValue())){
                return;
            }
            LOG.info("set device->" + device.getDeviceId() + " suAirAhSwitch, key->" + state);
            controlBoolTypeProperty(device, propertyMetadata, state);
        });
    }

    /**
     * Every device in the map gets this key, including ALONE ones, and no current value is
     * compared.
     */
    public void setSuAirFanSp(String key){
        devices.values().forEach(device -> {
            device.getPropertyMetadataWithId("suAirSetFanSp").ifPresent(propertyMetadata -> {
                LOG.info("set device->" + device.getDeviceId() + " suAirFanSp, key->" + key);
                controlEnumTypeProperty(device, propertyMetadata, key);
            });
        });
    }

    /**
     * Writes on each call, with no comparison against the current value.
     */
    public void setSuAirFanSp(Device device,String key){
        device.getPropertyMetadataWithId("suAirSetFanSp").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " suAirFanSp, key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
    }

    public void setExAirFanSp(Device device,String key){
        device.getPropertyMetadataWithId("exAirSetFanSp").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " exAirFanSp, key->" + key);
            controlEnumTypeProperty(device, propertyMetadata, key);
        });
    }

    /**
     * Unlike the auxiliary flag setters, this one and setFrAirValStat write even when the device
     * already holds the value.
     */
    public void setReAirValStat(Device device,Boolean state){
        device.getPropertyMetadataWithId("reAirValStat").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " reAirValStat, value->" + state);
            controlBoolTypeProperty(device,propertyMetadata, state);
        });
    }

    public void setFrAirValStat(Device device,Boolean state){
        device.getPropertyMetadataWithId("frAirValStat").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " frAirValStat, value->" + state);
            controlBoolTypeProperty(device,propertyMetadata, state);
        });
    }

    /**
     * The value is passed through as given, an int from config in initDeviceCapacity or the stored
     * sValue in syncRunProperties. The three setters below do the same for their own property.
     */
    public void setSuAirTarTemp(Device device,Object value){
        device.getPropertyMetadataWithId("suAirTarTemp").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " suAirTarTemp, value->" + value);
            controlNumTypeProperty(device,propertyMetadata,value);
        });
    }

    public void setSuAirTarDewP(Device device,Object value){
        device.getPropertyMetadataWithId("suAirTarDewP").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " suAirTarDewP, value->" + value);
            controlNumTypeProperty(device,propertyMetadata,value);
        });
    }

    public void setReAirTarTemp(Device device,Object value){
        device.getPropertyMetadataWithId("reAirTarTemp").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " reAirTarTemp, value->" + value);
            controlNumTypeProperty(device,propertyMetadata,value);
        });
    }

    public void setReAirTarDewP(Device device,Object value){
        device.getPropertyMetadataWithId("reAirTarDewP").ifPresent(propertyMetadata -> {
            LOG.info("set device->" + device.getDeviceId() + " reAirTarDewP, value->" + value);
            controlNumTypeProperty(device,propertyMetadata,value);
        });
    }
}
