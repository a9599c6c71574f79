/*
 * Sets the contract for scene builders and gives them shared default helpers for the per-device
 * scene file. Each implementation supplies a scene type and a process step. The defaults read the
 * file, find the auto scene for the current mode, change one param in this scene's entry and write
 * the file back. Entries are keyed as the scene type name, a dash and the mode string.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileReader;
import cn.hutool.core.io.file.FileWriter;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 场景接口
 * @param <T> input of scene
 * @param <O> output of scene
 */
public interface Scene<T,O> {
    Logger LOG = LoggerFactory.getLogger(Scene.class);
    SceneType getSceneType();
    static String getScenePath() {
        return ReallinksEventBus.getPath() + "scene/";
    }

    default ModeType getCurrentMode(){
        return ReallinksEventBus.getModeType();
    }
    /**
     * Null means either that there is no file or that the read failed; a failed read is logged
     * with this scene's type.
     */
    default String getDeviceSceneData(String deviceId){
        boolean exist = FileUtil.exist(getScenePath() + deviceId);
        if(!exist){
            return null;
        }
        try {
            FileReader reader = new FileReader(getScenePath() + deviceId);
            return reader.readString();
        }catch (Exception e){
            LOG.error("read scene data failure, deviceId->"+deviceId+" sceneType->"+getSceneType().getName(),e);
        }
        return null;
    }

    /**
     * Reads the stored file, not any caller input, so it only sees what was last written.
     */
    default SceneData.Scene getCurrentModeAutoScene(String deviceId){
        try {
            SceneData sceneData = SceneData.of(getDeviceSceneData(deviceId));
            return sceneData.getSceneContent().get(SceneType.AUTO.getName()+"-"+getCurrentMode().toStr());
        }catch (Exception e){
            LOG.error("get current scene data failure, deviceId->"+deviceId,e);
        }
        return null;
    }

    /**
     * Only the entry for this scene type and the current mode is changed. Any failure, including
     * no usable entry for the key, is logged and the file is left as it was.
     */
    default void updateSceneData(String deviceId, String key, Object value){
        try {
            SceneData sceneData = SceneData.of(getDeviceSceneData(deviceId));
            SceneData.Scene scene = sceneData.getSceneContent().get(getSceneType().getName()+"-"+getCurrentMode().toStr());
            scene.getParams().put(key, value);
            storeDeviceSceneData(deviceId, sceneData.toJson(SceneData.class));
        }catch (Exception e){
            LOG.error("update scene data failure, deviceId->"+deviceId+" key->"+key+" value->"+value,e);
        }
    }

    default void storeDeviceSceneData(String deviceId, String data){
        try {
            FileWriter writer = new FileWriter(getScenePath() + deviceId);
            writer.write(data);
        }catch (Exception e){
            LOG.error("store scene data failure, deviceId->"+deviceId+" sceneType->"+getSceneType().getName()+" data->"+data,e);
        }
    }

    O process(Device device, T input);
}
