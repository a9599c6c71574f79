/*
 * Abstract base for JSON-able messages, holding the message id and timestamp as strings, which
 * subclasses set through these setters or write directly via the protected fields.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;

public abstract class BaseMessage implements Jsonable {
    protected String messageId;
    protected String timestamp;

    public void setMessageId(String messageId) {
        this.messageId=messageId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp=timestamp;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
