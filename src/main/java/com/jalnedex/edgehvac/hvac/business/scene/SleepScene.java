/*
 * Builds the sleep scene for a device in the current mode, with the same key format as the
 * leave-home builder. An existing entry for the key is returned as it is, without a write. Energy
 * devices copy their targets from the stored auto scene. Hmi devices derive theirs from the auto
 * scene in the input itself. Fresh-air devices get no sleep scene.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.math.BigDecimal;

//睡眠场景
public class SleepScene implements Scene<String, SceneData> {
    @Override
    public SceneType getSceneType() {
        return SceneType.SLEEP;
    }
    @Override
    public SceneData process(Device device, String input) {
        try {
            SceneData deviceSceneData = SceneData.of(input);
            SceneData.Scene scene = deviceSceneData.getSceneContent().get(getSceneType().getName() + "-" + getCurrentMode().toStr());
            if (scene != null) {
                return deviceSceneData;
            }
            SceneData.Scene cScene = new SceneData.Scene();
            // Fresh-air and unknown device types return null without storing anything.
            switch (deviceSceneData.getDeviceType()) {
                case "energy": {
                    SceneData.Scene currentModeAutoScene = getCurrentModeAutoScene(device.getDeviceId());
                    if (currentModeAutoScene != null) {
                        // Unlike leave-home, the auto targets are copied unchanged. If no auto
                        // scene is stored, an empty scene is still stored.
                        cScene.getParams().put("reTarTemp", currentModeAutoScene.getParams().get("reTarTemp"));
                        cScene.getParams().put("suTarTemp", currentModeAutoScene.getParams().get("suTarTemp"));
                        cScene.getParams().put("deenergy", "close");
                        cScene.getParams().put("denoise", "open");
                    }
                }
                break;
                case "freshair":
                    return null;
                case "hmi":
                    // This lookup uses the incoming data, not the file that
                    // getCurrentModeAutoScene reads, so the energy and hmi cases can see different
                    // auto scenes.
                    SceneData.Scene currentModeAutoScene = deviceSceneData.getSceneContent().get(SceneType.AUTO.getName() + "-" + getCurrentMode().toStr());
                    if (currentModeAutoScene != null) {
                        Object tempSet = currentModeAutoScene.getParams().get("tempSet");
                        // Sets one degree above the auto setting, so a tempSet of 25 becomes 26. A
                        // fractional value such as 25.5 becomes 26 after intValue drops the
                        // fraction.
                        BigDecimal bigDecimal = new BigDecimal(String.valueOf(tempSet));
                        BigDecimal offsetDecimal = new BigDecimal(1);
                        cScene.getParams().put("tempSet", bigDecimal.add(offsetDecimal).intValue());
                        cScene.getParams().put("coSetFanSp", currentModeAutoScene.getParams().get("coSetFanSp"));
                        cScene.getParams().put("heSetFanSp", currentModeAutoScene.getParams().get("heSetFanSp"));
                        cScene.getParams().put("switch", currentModeAutoScene.getParams().get("switch"));
                    }
                    break;
                default:
                    return null;
            }
            deviceSceneData.getSceneContent().put(getSceneType().getName() + "-" + getCurrentMode().toStr(), cScene);
            storeDeviceSceneData(deviceSceneData.getDeviceId(), deviceSceneData.toJson(SceneData.class));

            return deviceSceneData;
        } catch (Exception e) {
            LOG.error("process failure, input->" + input + " exception->", e);
        }
        return null;
    }
}
