/*
 * Jackson-bound form of a device's scene file: its device type and id, plus a map from scene keys
 * to parameter maps.
 */
package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 设备场景数据，保存在 scene/<deviceId> 文件中。sceneContent is keyed "<scene>-<mode>", e.g.
 * "auto-refrigeration".
 */
@Data
public class SceneData implements Jsonable {
    private String deviceType;
    private String deviceId;
    /**
     * Starts empty, so a file without sceneContent parses to an empty map rather than null.
     */
    private Map<String, Scene> sceneContent = new HashMap<>();

    /**
     * A null or unparsable text throws.
     */
    public static SceneData of(String json) throws Exception {
        return new ObjectMapper().readValue(json, SceneData.class);
    }

    @Data
    public static class Scene {
        /**
         * Each scene's settings stay untyped; Jackson fills them with maps, lists, strings,
         * numbers or booleans.
         */
        private Map<String, Object> params = new HashMap<>();
    }
}
