/*
 * Holds the HVAC system's current switch, mode, scene and fan speed, starting as off, AUTO scene
 * and "lowWind" fan.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;

import lombok.Data;

/**
 * Lombok generates only the members not written out here, so it supplies equals, hashCode and
 * toString over all four fields.
 */
@Data
public class SystemState {

  private Boolean systemSwitch = false;
  /**
   * Has no default, so getMode returns null until a caller sets a mode.
   */
  private ModeType mode;
  private SceneType scene = SceneType.AUTO;
  private String fanSpeed = "lowWind";

  public Boolean getSystemSwitch() {
    return systemSwitch;
  }

  public ModeType getMode() {
    return mode;
  }

  public SceneType getScene() {
    return scene;
  }

  public String getFanSpeed() {
    return fanSpeed;
  }

  public void setSystemSwitch(Boolean systemSwitch) {
    this.systemSwitch = systemSwitch;
  }

  public void setMode(ModeType mode) {
    this.mode = mode;
  }

  public void setScene(SceneType scene) {
    this.scene = scene;
  }

  public void setFanSpeed(String fanSpeed) {
    this.fanSpeed = fanSpeed;
  }

}
