/*
 * Two-value result returned by the channel, message and exception listener interfaces.
 */
package com.jalnedex.edgehvac.connectors.mqtt.listener;

public enum EventBehavior {
    CONTINUE,
    BREAK
}
