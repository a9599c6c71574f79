package com.jalnedex.edgehvac.hvac.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.beans.ConstructorProperties;

/**
 * 场景类型：自动、离家、睡眠。name is the text used in messages and in the scene keys
 * ("<name>-<mode>").
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"name"})))
public enum SceneType {
    AUTO("auto"),
    LEAVEHOME("leaveHome"),
    SLEEP("sleep");

    @Getter
    String name;

    public Boolean equal(SceneType sceneType){
        return this.getName().equals(sceneType.getName());
    }

    // Unknown strings fall back to AUTO. A null scene throws NullPointerException.
    public static SceneType toSceneType(String scene){
        if(scene.equals("auto"))
            return AUTO;
        else if(scene.equals("leaveHome"))
            return LEAVEHOME;
        else if(scene.equals("sleep"))
            return SLEEP;
        else
            return AUTO;
    }
}
