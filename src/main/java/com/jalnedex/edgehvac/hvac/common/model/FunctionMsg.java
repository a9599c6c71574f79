/*
 * Turns a JSON text message into a function id plus a list of string-to-string input maps, using
 * the static of factory with Jackson's tree model.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class FunctionMsg extends BaseMsg {

  private String functionId;
  List<Map<String, String>> inputs;

  /**
   * Returns null for null content. A JSON document missing "functionId" or "inputs" makes get
   * return null, so the chained call throws NullPointerException.
   */
  public static FunctionMsg of(String content) throws Exception {
    if (content == null) {
      return null;
    }

    ObjectMapper mapper = new ObjectMapper();
    JsonNode jsonNode = mapper.readTree(content);
    FunctionMsg data = new FunctionMsg();
    data.setFunctionId(jsonNode.get("functionId").asText());
    data.setInputs(new ArrayList<>());

    // elements() walks array items. For an object it walks the field values. Each item must
    // convert to a Map<String, String>, or convertValue throws IllegalArgumentException.
    Iterator<JsonNode> elements = jsonNode.get("inputs").elements();
    while (elements.hasNext()) {
      JsonNode node = elements.next();
      Map<String, String> stringStringMap = mapper.convertValue(node, new TypeReference<Map<String, String>>() {
      });
      data.getInputs().add(stringStringMap);
    }
    return data;
  }
}
