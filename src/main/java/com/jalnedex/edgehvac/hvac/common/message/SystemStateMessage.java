/*
 * System state report built fluently, where each setter writes either a header field or the nested
 * content object and returns this for chaining.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import lombok.Data;

/**
 * @Field: 系统状态上报消息
 */
@Data
public class SystemStateMessage extends BaseMessage implements Jsonable {

    /**
     * Each message gets its own content, starting with the switch off, scene "default", fan speed
     * "lowWind" and type "hvac".
     */
    private System content = new System();

    /**
     * The inherited setMessageId returns void, and Java cannot overload on return type alone, so a
     * chaining version needs a distinct name.
     */
    public SystemStateMessage setSSMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public SystemStateMessage setSSTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public SystemStateMessage setSystemSwitch(Boolean systemSwitch) {
        this.content.systemSwitch = systemSwitch;
        return this;
    }

    public SystemStateMessage setMode(String mode) {
        this.content.mode = mode;
        return this;
    }

    public SystemStateMessage setScene(String scene) {
        this.content.scene = scene;
        return this;
    }

    public SystemStateMessage setFanSpeed(String fanSpeed) {
        this.content.fanSpeed = fanSpeed;
        return this;
    }

    /**
     * An inner, non-static class, so each instance is tied to its message; the name shadows
     * java.lang.System within this file, and ip is looked up each time content is created.
     */
    @Data
    public class System {
        private Boolean systemSwitch = false;
        private String mode;
        private String scene = "default";
        private String fanSpeed = "lowWind";
        private String ip = CommonUtils.getIpAddress();
        private String softwareType = "hvac";
    }
}
