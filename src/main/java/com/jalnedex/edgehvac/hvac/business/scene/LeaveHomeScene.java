/*
 * Builds the leave-home scene for a device in the current mode and stores it with the device's
 * other scenes. Each scene is keyed by the scene type name, a dash and the mode string, so every
 * mode has its own entry. If an entry for the key already exists, the input is returned untouched
 * and nothing is written. The new values depend on the device type and, for energy devices, on the
 * stored auto scene of the same mode.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import java.math.BigDecimal;

//离家场景
public class LeaveHomeScene implements Scene<String, SceneData> {
    @Override
    public SceneType getSceneType() {
        return SceneType.LEAVEHOME;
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
            // An unknown device type returns null and stores nothing. For energy devices with no
            // stored auto scene, the new scene has no params but is still stored.
            switch (deviceSceneData.getDeviceType()) {
                case "energy": {
                    SceneData.Scene currentModeAutoScene = getCurrentModeAutoScene(device.getDeviceId());
                    if (currentModeAutoScene != null) {
                        Object suTarTemp = currentModeAutoScene.getParams().get("suTarTemp");
                        // The auto supply target is raised by 5 in a refrigeration mode and
                        // lowered by 5 otherwise. For example, an auto suTarTemp of 26 becomes 31
                        // or 21. intValue drops any fraction, so 24.5 plus 5 gives 29.
                        BigDecimal bigDecimal = new BigDecimal(String.valueOf(suTarTemp));
                        BigDecimal offsetDecimal = new BigDecimal(5);
                        if (getCurrentMode().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            cScene.getParams().put("suTarTemp", bigDecimal.add(offsetDecimal).intValue());
                        } else {
                            cScene.getParams().put("suTarTemp", bigDecimal.subtract(offsetDecimal).intValue());
                        }
                        cScene.getParams().put("reTarTemp", currentModeAutoScene.getParams().get("reTarTemp"));
                        cScene.getParams().put("deenergy", "open");
                        cScene.getParams().put("denoise", "open");
                    }
                }
                break;
                case "freshair":
                    cScene.getParams().put("suAirSetFanSp", "lowWind");
                    cScene.getParams().put("frAirValStat", false);
                    cScene.getParams().put("reAirValStat", true);
                    cScene.getParams().put("deenergy", "open");
                    cScene.getParams().put("denoise", "open");
                    break;
                case "hmi":
                    cScene.getParams().put("tempSet", getCurrentMode().getMain().equals("refrigeration") ? 28 : 18);
                    cScene.getParams().put("coSetFanSp", "lowWind");
                    cScene.getParams().put("heSetFanSp", "lowWind");
                    cScene.getParams().put("switch", true);
                    cScene.getParams().put("deenergy", "open");
                    break;
                default:
                    return null;
            }
            deviceSceneData.getSceneContent().put(getSceneType().getName() + "-" + getCurrentMode().toStr(), cScene);
            // Writes the whole updated document, not only the new scene, to the file named by the
            // device id held in the data.
            storeDeviceSceneData(deviceSceneData.getDeviceId(), deviceSceneData.toJson(SceneData.class));

            return deviceSceneData;
        } catch (Exception e) {
            LOG.error("process failure, input->" + input + " exception->", e);
        }
        return null;
    }
}
