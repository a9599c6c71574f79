/*
 * Message carrying a version string and a JSON URL, on top of the fields it inherits from BaseMsg.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import lombok.Data;

/**
 * The accessors are written out, so Lombok adds only equals, hashCode and toString.
 */
@Data
public class productMsg extends BaseMsg {

  private String version;
  private String jsonUrl;

    public String getVersion() {
        return version;
    }
    public String getJsonUrl() {
        return jsonUrl;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public void setJsonUrl(String jsonUrl) {
        this.jsonUrl = jsonUrl;
    }
}
