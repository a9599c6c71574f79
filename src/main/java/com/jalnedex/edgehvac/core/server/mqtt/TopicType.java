/*
 * Lists every topic kind Mqtt5Client maps to a suffix; each _REPLY constant maps to its
 * first-group counterpart's suffix plus "/reply".
 */
package com.jalnedex.edgehvac.core.server.mqtt;

public enum TopicType {
    PROPERTIES_REPORT,
    PROPERTIES_WRITE,
    PROPERTIES_READ,
    FUNCTION_INVOKE,
    EVENT_REPORT,
    ONLINE,
    OFFLINE,
    UPGRADE,
    UPGRADE_PROGRESS,
    SYSTEM_STAGE,
    SYSTEM_STATE,
    DEVICES_SYNC,
    BUSINESS,
    DEBUG,
    SMARTCAR,

    PROPERTIES_WRITE_REPLY,
    PROPERTIES_READ_REPLY,
    FUNCTION_INVOKE_REPLY,
    EVENT_REPORT_REPLY,
    DEVICES_SYNC_REPLY,
    BUSINESS_REPLY,
    DEBUG_REPLY,
    SMARTCAR_REPLY
}
