/*
 * Enumerates the message kinds exchanged with devices and the edge, and pairs each constant with a
 * string name; every name equals its constant's identifier except UNKNOWN's.
 */
package com.jalnedex.edgehvac.core.message;

import lombok.AllArgsConstructor;

/**
 * 消息类型
 */
@AllArgsConstructor
public enum MessageType {

    UNKNOWN(""),

    properties_report("properties_report"),
    properties_write("properties_write"),
    properties_write_reply("properties_write_reply"),
    properties_read("properties_read"),
    properties_read_reply("properties_read_reply"),
    function_invoke("function_invoke"),
    function_invoke_reply("function_invoke_reply"),

    event_report("event_report"),

    event_report_reply("event_report_reply"),

    online("online"),

    offline("offline"),

    edge_upgrade("edge_upgrade"),

    edge_progress("edge_progress"),

    devices_read("devices_read"),

    devices_read_reply("devices_read_reply")
    ;


    /**
     * Filled from each constant's argument by the Lombok-generated constructor; it has package
     * access.
     */
    String name;

}
