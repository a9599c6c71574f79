/*
 * Parses the input text into scene data and returns it as is, without reading or writing the
 * device's scene file.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.common.SceneType;

public class AutoScene implements Scene<String, SceneData>{
    @Override
    public SceneType getSceneType() {
        return SceneType.AUTO;
    }
    @Override
    public SceneData process(Device device, String input) {
        try {
            return SceneData.of(input);
        }catch (Exception e){
            LOG.error("process failure, input->"+input+" exception->",e);
        }
        // A parse failure is logged and gives null instead of throwing.
        return null;
    }
}
