package com.jalnedex.edgehvac.core.server.mqtt;

/**
 * What Mqtt5Client hands on: each received message, and each (re)connection.
 */
public interface MqttCallback {

    void onRecMqttMessage(String topic, String content);

    void connectComplete(boolean reconnect, String serverURI);
}
