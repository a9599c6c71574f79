/*
 * Controls car-type devices: it keeps per-device settings for a go-home and a leave-home scene and
 * forwards AC switch and temperature requests. The factory sets devices and config, then writes
 * default scene data for qualifying devices that have no scene file yet. It then loads stored
 * scene data into sceneDatas and merges any "scene" entries from each device's metadata expands
 * back into storage. Devices added later get default scene data at once. Of the scene changes,
 * only leave-home turns into a string message on the event bus.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.io.FileUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneUtil;
import com.jalnedex.edgehvac.hvac.business.scene.LeaveHomeScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.message.StrMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class SmartCarController extends Controller{

    private static final Logger LOG = LoggerFactory.getLogger(SmartCarController.class);

    /**
     * Keyed by device id, as the setters look devices up by that id.
     */
    private Map<String, Device> devices;
    private Map<String, String> config;
    /**
     * Filled only by createSceneData, keyed by the device id stored in each scene record.
     */
    private Map<String, CarSceneData> sceneDatas = new HashMap<>();

    /**
     * Devices must be set before either scene step, because both iterate them, and the defaults
     * are written before any stored scene data is read.
     */
    public static SmartCarController of(Map<String, Device> devices, Map<String, String> config){
        SmartCarController controller = new SmartCarController();
        controller.setDevices(devices);
        controller.setConfig(config);
        controller.createBaseSceneConfig();
        controller.createSceneData();
        return controller;
    }

    @Override
    public Map<String, Device> getDevices() {
        return devices;
    }

    @Override
    public void addDevice(Device device) {
        // Unlike createBaseSceneConfig, this writes default scene data without checking for an
        // existing file or the device type.
        super.addDevice(device);
        createBaseSceneConfigWithDevice(device);
    }

    @Override
    public Map<String, String> getConfig() {
        return config;
    }

    @Override
    protected String getControllerType() {
        return "smartcar";
    }

    @Override
    protected void open(ModeType type) {

    }

    @Override
    protected void close() {

    }

    @Override
    public void createBaseSceneConfig() {
        // A device is skipped when a file named by its id already exists under the scene path,
        // when it has no deviceType expand, or when that type, lower-cased, does not contain
        // "car"; "SmartCar", for example, qualifies.
        devices.values().forEach(device -> {
            if(FileUtil.exist(Scene.getScenePath()+device.getDeviceId())){
                return;
            }
            if(!device.getExpand("deviceType").isPresent()){
                return;
            }
            if(!((String) device.getExpand("deviceType").get()).toLowerCase().contains("car")){
                return;
            }
            createBaseSceneConfigWithDevice(device);
        });
    }

    /**
     * The defaults are goHome with only status false, and leaveHome with status false, AC on, both
     * set temperatures at 22 and garageDoor true. Serialization or storage errors are logged and
     * swallowed.
     */
    private void createBaseSceneConfigWithDevice(Device device) {
        try {
            CarSceneData sceneData = new CarSceneData();
            sceneData.setDeviceType("sc");
            sceneData.setDeviceId(device.getDeviceId());

            CarSceneData.Scene goHomeScene = new CarSceneData.Scene();
            goHomeScene.getParams().put("status",false);
            goHomeScene.getParams().put("sceneType","goHome");
            sceneData.getSceneContent().add(goHomeScene);

            CarSceneData.Scene leaveHomeScene = new CarSceneData.Scene();
            leaveHomeScene.getParams().put("status",false);
            leaveHomeScene.getParams().put("sceneType","leaveHome");
            leaveHomeScene.getParams().put("acSwitch",true);
            leaveHomeScene.getParams().put("mainSetTemperature",22);
            leaveHomeScene.getParams().put("secSetTemperature",22);
            leaveHomeScene.getParams().put("garageDoor",true);
            sceneData.getSceneContent().add(leaveHomeScene);

            CarSceneUtil.storeDeviceSceneData(device.getDeviceId(),sceneData.toJson(SceneData.class));
        } catch (Exception e) {
            LOG.error("create baseScene config", e);
        }
    }

    /**
     * Merges the device's "scene" expand, which must be a list of maps, into the loaded scene
     * data, then stores the result. The sceneData passed in is the object already held in
     * sceneDatas, so that map sees the change too.
     */
    private void updateSceneData(Device device,CarSceneData sceneData){
        Map<String, Object> expands = device.getDeviceMetadata().getExpands();
        if(expands==null || expands.get("scene")==null){
            return;
        }
        ArrayList<LinkedHashMap> scenes = (ArrayList<LinkedHashMap>) expands.get("scene");
        for(LinkedHashMap scene : scenes){
            String sceneType = (String)scene.get("sceneType");
            // Every key of a matching entry overwrites the scene's params, sceneType included. For
            // example, {sceneType: leaveHome, mainSetTemperature: 24} changes only leaveHome's
            // mainSetTemperature from 22 to 24, and an entry whose type matches no scene changes
            // nothing.
            sceneData.getSceneContent().stream().
                    filter(content -> content.getParams().get("sceneType").toString().equals(sceneType)).
                    forEach(content -> {
                scene.keySet().forEach(key -> {
                    Object value = scene.get(key);
                    content.getParams().put((String) key, value);
                });
            });
        }
        // The data is stored again even when no entry matched.
        try {
            CarSceneUtil.storeDeviceSceneData(device.getDeviceId(),sceneData.toJson(SceneData.class));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private void createSceneData(){
        devices.values().forEach(device -> {
            // Devices with no stored scene data are left out of sceneDatas and get no merge.
            CarSceneData sceneData = CarSceneUtil.getSceneData(device.getDeviceId());
            if(sceneData != null){
                sceneDatas.put(sceneData.getDeviceId(),sceneData);
                updateSceneData(device,sceneData);
            }
        });
    }

    /**
     * No property syncing happens for this controller, neither on run nor on stop.
     */
    @Override
    public void syncRunProperties() {}

    @Override
    public void syncStopProperties() { }

    @Override
    public void changeScene(Scene scene) {
        // Only the leave-home scene produces a message; any other scene is ignored.
        if(scene instanceof LeaveHomeScene){
            StrMessage strMessage = new StrMessage();
            strMessage.setName("carScene");
            strMessage.setValue("leaveHome");
            EventBusUtil.post(strMessage);
        }
    }

    /**
     * Each setter requires deviceId to be a key of devices. If the device lacks the named property
     * nothing is sent; otherwise the current value and the request are logged, and the write is
     * left to the inherited control helper.
     */
    public void setACSwitch(String deviceId,Boolean status){
        devices.get(deviceId).getPropertyMetadataWithId("acSwitch").ifPresent(propertyMetadata -> {
            LOG.info("open device->"+deviceId+" acSwitch, value->"+propertyMetadata.getValue()+" svalue->"+status);
            controlBoolTypeProperty(devices.get(deviceId),propertyMetadata,status);
        });
    }

    /**
     * Targets the single "setTemperature" property, while the next two setters address
     * mainSetTemperature and secSetTemperature; numeric values go through controlNumTypeProperty.
     */
    public void setTemperature(String deviceId,Object value){
        devices.get(deviceId).getPropertyMetadataWithId("setTemperature").ifPresent(propertyMetadata -> {
            LOG.info("open device->"+deviceId+" setTemperature, value->"+propertyMetadata.getValue()+" svalue->"+value);
            controlNumTypeProperty(devices.get(deviceId),propertyMetadata,value);
        });
    }

    public void setMainTemperature(String deviceId,Object value){
        devices.get(deviceId).getPropertyMetadataWithId("mainSetTemperature").ifPresent(propertyMetadata -> {
            LOG.info("open device->"+deviceId+" mainSetTemperature, value->"+propertyMetadata.getValue()+" svalue->"+value);
            controlNumTypeProperty(devices.get(deviceId),propertyMetadata,value);
        });
    }

    /**
     * Same pattern as setMainTemperature, on the secSetTemperature property, whose leave-home
     * default is also 22.
     */
    public void setSecTemperature(String deviceId,Object value){
        devices.get(deviceId).getPropertyMetadataWithId("secSetTemperature").ifPresent(propertyMetadata -> {
            LOG.info("open device->"+deviceId+" secSetTemperature, value->"+propertyMetadata.getValue()+" svalue->"+value);
            controlNumTypeProperty(devices.get(deviceId),propertyMetadata,value);
        });
    }
}
