/*
 * Handles JSON messages for car scenes. It parses the envelope, changes the in-memory scene data
 * that the scene controller holds for a device, writes that data to the device's scene file and
 * posts a reply on the event bus. The singleton is created lazily, once. Each message gets exactly
 * one reply, unless the envelope itself cannot be read.
 */
package com.jalnedex.edgehvac.hvac.business.smartcar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneUtil;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.message.SmartCarMessageReply;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartCarManage {

    private final static Logger LOG = LoggerFactory.getLogger(SmartCarManage.class);

    /**
     * Volatile, so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    private volatile static SmartCarManage instance = null;

    private Map<String, Device> devices = new ConcurrentHashMap<>();

    private SmartCarManage(){}

    public static SmartCarManage getInstance(){
        if(instance == null){
            synchronized (SmartCarManage.class){
                if (instance == null){
                    instance = new SmartCarManage();
                }
            }
        }
        return instance;
    }


    /**
     * Replaces the map reference instead of copying its entries, and returns this for chaining.
     */
    public SmartCarManage setDevices(Map<String, Device> devices) {
        this.devices = devices;
        return this;
    }

    public void realCarMsg(String content){
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(content);
            // messageId, type and subType must all be present. If one is missing, the call fails
            // into the outer catch, which only logs, so no reply is sent.
            String messageId = rootNode.get("messageId").asText();
            String type = rootNode.get("type").asText();
            String subType = rootNode.get("subType").asText();
            JsonNode contentN = rootNode.get("content");
            // Messages of other types, and scene messages with other subtypes, make no changes and
            // get a success reply.
            if(type.equals("scene")){
                try {
                    switch (subType){
                        case "control":
                            String deviceId = contentN.get("deviceId").asText();
                            // The scene data is changed in place, so the controller's copy matches
                            // the file written below.
                            CarSceneData carSceneData = ReallinksEventBus.scController.getSceneDatas().get(deviceId);
                            carSceneData.getSceneContent().forEach(scene -> {
                                // Each flag is optional. For example, content {deviceId:"d1",
                                // goHome:true} sets status to true on goHome scenes and leaves
                                // leaveHome scenes as they were.
                                if("goHome".equals(scene.getParams().get("sceneType")) && contentN.get("goHome") != null){
                                    scene.getParams().put("status", contentN.get("goHome").asBoolean());
                                }
                                if("leaveHome".equals(scene.getParams().get("sceneType")) && contentN.get("leaveHome") != null){
                                    scene.getParams().put("status", contentN.get("leaveHome").asBoolean());
                                }
                            });
                            CarSceneUtil.storeDeviceSceneData(deviceId, carSceneData.toJson(CarSceneData.class));
                            break;
                        case "update":
                            deviceId = contentN.get("deviceId").asText();
                            String sceneType = contentN.get("sType").asText();
                            // The new params come from the top-level params field, not from
                            // content.
                            JsonNode params = rootNode.get("params");
                            CarSceneData targetSceneData = ReallinksEventBus.scController.getSceneDatas().get(deviceId);
                            targetSceneData.getSceneContent().forEach(scene -> {
                                if(sceneType.equals(scene.getParams().get("sceneType"))){
                                    Iterator<String> iterator = params.fieldNames();
                                    iterator.forEachRemaining(fieldName->{
                                        JsonNode valueNode = params.get(fieldName);
                                        // Jackson turns each value into a plain Java object. For
                                        // example, with sType goHome and params {"temp":24}, every
                                        // goHome scene gets temp as the Integer 24.
                                        Object value = mapper.convertValue(valueNode, Object.class);
                                        scene.getParams().put(fieldName, value);
                                    });
                                }
                            });
                            CarSceneUtil.storeDeviceSceneData(deviceId, targetSceneData.toJson(CarSceneData.class));
                            break;
                    }
                }catch (Exception e){
                    LOG.error("real scene content failure, exception->",e);
                    // Any failure in the scene step, such as a missing deviceId field, replies
                    // with the global error code and the exception text. It then returns, so no
                    // success reply follows.
                    SmartCarMessageReply message = SmartCarMessageReply.of(
                            messageId,
                            String.valueOf(System.currentTimeMillis()),
                            HVACError.ERROR_GLOBAL.code,
                            "real scene content failure,"+e,
                            type,
                            subType
                    );
                    EventBusUtil.post(message);
                    return;
                }
            }

            // The timestamp is the current time in milliseconds as text; the NONE code and an
            // empty message mark success.
            SmartCarMessageReply message = SmartCarMessageReply.of(
                    messageId,
                    String.valueOf(System.currentTimeMillis()),
                    HVACError.NONE.code,
                    "",
                    type,
                    subType
            );
            EventBusUtil.post(message);
        }catch (Exception e){
            LOG.error("real smart car message failure, content->"+content,e);
        }
    }
}
