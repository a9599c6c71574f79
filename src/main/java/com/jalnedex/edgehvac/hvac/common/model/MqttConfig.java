/*
 * Builds MQTT connection settings from a parsed JSON node: four text fields plus an open-ended
 * "expands" map of extra values.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import lombok.Data;

@Data
public class MqttConfig {

  private String port;
  private String secret;
  private String serverUrl;
  private String ts;
  private Map<String, Object> expands;

  public static MqttConfig fromJson(JsonNode jsonNode) {
    MqttConfig mqttConfig = new MqttConfig();
    // A missing key makes get return null and throws NullPointerException. A JSON null yields the
    // text "null" instead.
    mqttConfig.setPort(jsonNode.get("port").asText());
    mqttConfig.setSecret(jsonNode.get("secret").asText());
    mqttConfig.setServerUrl(jsonNode.get("serverUrl").asText());
    mqttConfig.setTs(jsonNode.get("ts").asText());

    ObjectMapper mapper = new ObjectMapper();
    // If "expands" is absent, get returns null and convertValue passes that null through, leaving
    // expands null.
    mqttConfig.setExpands(mapper.convertValue(jsonNode.get("expands"), new TypeReference<Map<String, Object>>() {
    }));

    return mqttConfig;
  }
}
