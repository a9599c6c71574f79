package com.jalnedex.edgehvac.core.device;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 涂鸦云接入协议
 * Reads the device status and sends device commands through the Tuya cloud's HTTP API. Every request
 * is signed with the protocol's clientId and secret (HMAC-SHA256). The cloud device id is the
 * device's own id, so one clientId/secret pair serves many devices.
 */
public class TuyaHttpOperator implements IOOperator {
    private static final ObjectMapper mapper = new ObjectMapper();

    private Map<String, Object> expands;
    private final String clientId;
    private final String secret;
    /**
     * Reused on every batchRead and cleared at its start, like the other operators' result maps.
     */
    Map<String, Object> resultsMap = new HashMap<>();

    /**
     * Static, so the 5 s gate is shared by all operator instances and keyed by device id alone.
     */
    private static final HashMap<String, Long> timeStampsMap = new HashMap<>();

    public static final String BASE_URL = "https://openapi.tuyacn.com";

    /**
     * The system property edgehvac.tuyaApiUrl points the operator at another Tuya API; BASE_URL is
     * the default.
     */
    private final String baseUrl = System.getProperty("edgehvac.tuyaApiUrl", BASE_URL);

    private String accessToken;
    private long expireAt;

    private TuyaHttpOperator(TuyaHttpProtocol protocol){
        clientId = (String) protocol.getExpands().get("clientId");
        secret = (String) protocol.getExpands().get("secret");
    }

    public static TuyaHttpOperator create(TuyaHttpProtocol protocol){
        return new TuyaHttpOperator(protocol);
    }

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public void setExpands(Map<String, Object> data) {
        expands = data;
    }

    /**
     * 批量读取
     * Each property takes the status value whose code is its rFieldName expand. Properties without
     * one, or whose code the device does not report, are left out.
     */
    @Override
    public Object batchRead(Device device, List<PropertyMetadata> properties) throws Exception {
        //拉取数据间隔不得小于5s
        resultsMap.clear();
        if (timeStampsMap.get(device.getDeviceId()) != null
                && System.currentTimeMillis() - timeStampsMap.get(device.getDeviceId()) < 5000){
            return null;
        }
        timeStampsMap.put(device.getDeviceId(), System.currentTimeMillis());
        JsonNode result = request("GET", "/v1.0/devices/" + device.getDeviceId() + "/status", "");
        Map<String, Object> status = new HashMap<>();
        result.forEach(dp -> status.put(dp.get("code").asText(), mapper.convertValue(dp.get("value"), Object.class)));
        properties.forEach(propertyMetadata -> {
            Object code = propertyMetadata.getExpands().get(ExpandType.RFIELDNAME.getName());
            if (code != null && status.containsKey(code)){
                resultsMap.put(propertyMetadata.getId(), status.get(code));
            }
        });
        return resultsMap;
    }

    /**
     * 执行控制
     * Sends one command whose code is the property's wFieldName expand.
     */
    @Override
    public void control(Device device, PropertyMetadata property, Object value) throws Exception {
        Object wFieldNameO = property.getExpands().get(ExpandType.WFIELDNAME.getName());
        if (wFieldNameO == null){
            throw new Exception("control property id-> " + property.getId() + " failured, exception->" + ("wFieldName = null"));
        }
        Map<String, Object> command = new HashMap<>();
        command.put("code", wFieldNameO);
        command.put("value", value);
        Map<String, Object> body = new HashMap<>();
        body.put("commands", Collections.singletonList(command));
        request("POST", "/v1.0/devices/" + device.getDeviceId() + "/commands", mapper.writeValueAsString(body));
    }

    /**
     * Token calls are signed over clientId + t + stringToSign, the others over clientId +
     * access_token + t + stringToSign; stringToSign is the method, the SHA-256 of the body, an empty
     * header list and the path with its query. A reply without success throws and drops the token,
     * so the next call takes a new one.
     */
    private JsonNode request(String method, String path, String body) throws Exception {
        boolean tokenCall = path.startsWith("/v1.0/token");
        String token = tokenCall ? "" : getAccessToken();
        String t = String.valueOf(System.currentTimeMillis());
        String stringToSign = method + "\n" + SecureUtil.sha256(body) + "\n\n" + path;
        String sign = SecureUtil.hmacSha256(secret).digestHex(clientId + token + t + stringToSign).toUpperCase();
        HttpRequest request = "GET".equals(method) ? HttpRequest.get(baseUrl + path)
                : HttpRequest.post(baseUrl + path).body(body, "application/json");
        request.header("client_id", clientId).header("t", t).header("sign_method", "HMAC-SHA256").header("sign", sign);
        if (!tokenCall){
            request.header("access_token", token);
        }
        String result;
        try {
            result = request.execute().body();
        } catch (IORuntimeException e) {
            throw new ConnectException("tuya cloud disconnect");
        }
        JsonNode root = mapper.readTree(result);
        if (!root.path("success").asBoolean()){
            accessToken = null;
            throw new Exception("tuya request " + path + " failured, exception->" + root.path("msg").asText());
        }
        return root.get("result");
    }

    private String getAccessToken() throws Exception {
        if (accessToken == null || System.currentTimeMillis() >= expireAt){
            JsonNode result = request("GET", "/v1.0/token?grant_type=1", "");
            accessToken = result.get("access_token").asText();
            expireAt = System.currentTimeMillis() + result.get("expire_time").asLong() * 1000;
        }
        return accessToken;
    }
}
