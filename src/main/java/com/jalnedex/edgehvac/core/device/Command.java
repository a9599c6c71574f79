/*
 * Abstract message that carries a Protocol and a map of extra values; getTimestamp returns null
 * unless a subclass overrides it.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.message.Message;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.Map;

public abstract class Command implements Message {
    public abstract Protocol getProtocol();

    public abstract Map<String, Object> getExpands();

    public String getTimestamp() {
        return null;
    }
}
