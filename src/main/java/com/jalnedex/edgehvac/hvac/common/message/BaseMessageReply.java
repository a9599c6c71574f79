package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

/**
 * A reply: the base message plus the device it answers for.
 */
@Data
public abstract class BaseMessageReply extends BaseMessage {
    private String deviceId;
}
