/*
 * Enumerates three socket kinds: NORMAL, MQTT and MQTT_WS.
 */
package com.jalnedex.edgehvac.connectors.mqtt.service;

public enum SocketType {
    NORMAL, MQTT, MQTT_WS
}
