/*
 * Declares the one accessor a message must have: its message id.
 */
package com.jalnedex.edgehvac.core.message;

public interface Message {
    String getMessageId();
}
