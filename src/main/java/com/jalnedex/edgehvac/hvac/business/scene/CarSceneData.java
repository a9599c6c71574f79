package com.jalnedex.edgehvac.hvac.business.scene;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 车辆场景数据，保存在 scene/<deviceId> 文件中。Each scene names itself with the sceneType param
 * (goHome, leaveHome).
 */
@Data
public class CarSceneData implements Jsonable {
    private String deviceType;
    private String deviceId;
    private List<Scene> sceneContent = new ArrayList<>();

    /**
     * A null or unparsable text throws.
     */
    public static CarSceneData of(String json) throws Exception {
        return new ObjectMapper().readValue(json, CarSceneData.class);
    }

    @Data
    public static class Scene {
        private Map<String, Object> params = new HashMap<>();
    }
}
