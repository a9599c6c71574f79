/*
 * Keeps each device's car scene data as a text file named by the device id, inside the event bus
 * path plus "scene/". Reads go through getDeviceSceneData, and CarSceneData.of parses the text.
 * updateSceneData reads the file, changes the matching scenes in memory, then writes the whole
 * document back through storeDeviceSceneData.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.io.file.FileWriter;

import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarSceneUtil {
    static Logger LOG = LoggerFactory.getLogger(CarSceneUtil.class);

    static String getScenePath() {
        return ReallinksEventBus.getPath() + "scene/";
    }

    /**
     * Returns null when the file does not exist and also when reading it fails, so callers cannot
     * tell the two cases apart.
     */
    private static String getDeviceSceneData(String deviceId){
        boolean exist = FileUtil.exist(getScenePath() + deviceId);
        if(!exist){
            return null;
        }
        try {
            FileReader reader = new FileReader(getScenePath() + deviceId);
            return reader.readString();
        }catch (Exception e){
            LOG.error("read car scene data failure, deviceId->"+deviceId,e);
        }
        return null;
    }

    /**
     * A parse error is logged and turned into a null result instead of being thrown.
     */
    public static CarSceneData getSceneData(String deviceId) {
        try {
            return CarSceneData.of(getDeviceSceneData(deviceId));
        }catch (Exception e){
            LOG.error("get car scene data failure, deviceId->"+deviceId,e);
        }
        return null;
    }

    /**
     * Sets key to value in every scene whose sceneType param equals sceneType, and skips scenes
     * that lack that param. If nothing matches, the data is still rewritten unchanged. Failures
     * are logged, not thrown.
     */
    static void updateSceneData(String deviceId, String sceneType, String key, Object value){
        try {
            CarSceneData sceneData = CarSceneData.of(getDeviceSceneData(deviceId));
            sceneData.getSceneContent().forEach(scene->{
                if (scene.getParams().get("sceneType") != null) {
                    if (scene.getParams().get("sceneType").equals(sceneType)){
                        scene.getParams().put(key, value);
                    }
                }
            });
            storeDeviceSceneData(deviceId, sceneData.toJson(SceneData.class));
        }catch (Exception e){
            LOG.error("update car scene data failure, deviceId->"+deviceId+" key->"+key+" value->"+value,e);
        }
    }

    public static void storeDeviceSceneData(String deviceId, String data){
        try {
            FileWriter writer = new FileWriter(getScenePath() + deviceId);
            writer.write(data);
        }catch (Exception e){
            LOG.error("store car scene data failure, deviceId->"+deviceId+" data->"+data,e);
        }
    }
}
