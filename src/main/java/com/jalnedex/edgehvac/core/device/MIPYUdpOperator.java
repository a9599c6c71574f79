/*
 * Reads and writes devices through a local HTTP service that fronts a gateway and its sub-devices,
 * turning its JSON replies into property values. The constructor fills an MIPYUdpConfig from the
 * protocol's expands by field name. setExpands must then supply the map holding "category", which
 * both batchRead and control use to choose between gateway and sub-device handling. batchRead
 * makes one GET per poll, throttled per device id, and maps gateway light and alarm fields or one
 * sub-device's props onto property ids; control converts the value by its metadata type and POSTs
 * a JSON command. Each reply carries a numeric code, where 0 means success and any other value is
 * raised with the reply's message.
 */
package com.jalnedex.edgehvac.core.device;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.jalnedex.edgehvac.core.config.MIPYUdpConfig;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MIPYUdpOperator implements IOOperator{
    private static final Logger LOG = LoggerFactory.getLogger(MIPYUdpOperator.class);
    /**
     * Operator-level settings set through setExpands; its "category" entry decides gateway versus
     * sub-device behaviour, and both batchRead and control assert it is set.
     */
    private Map<String, Object> expands;
    private MIPYUdpConfig deviceConfig;

    private final String host = "http://127.0.0.1:9988";

    private static final Gson gson = new Gson();

    /**
     * Reused across calls: batchRead clears it at the start and returns this same map, so a caller
     * that keeps the result sees it change on the next read.
     */
    private final Map<String, Object> resultsMap = new HashMap<>();

    /**
     * Static, so the time of the last real poll for each device id is shared by every instance in
     * the JVM.
     */
    private static final HashMap<String, Long> timeStampsMap = new HashMap<>();

    private MIPYUdpOperator(MIPYUdpProtocol protocol){
        deviceConfig = new MIPYUdpConfig();
        Map<String, Object> expands = protocol.getExpands();
        Class<MIPYUdpConfig> configClass = MIPYUdpConfig.class;
        Field[] declaredFields = configClass.getDeclaredFields();
        // Copies each declared field of MIPYUdpConfig from the protocol's expands entry of the
        // same name; a field with no entry is set to null, and a value of the wrong type makes
        // Field.set throw IllegalArgumentException, which this catch does not handle.
        for (Field f: declaredFields){
            try {
                f.setAccessible(true);
                f.set(deviceConfig, expands.get(f.getName()));
            } catch (IllegalAccessException e) {
                LOG.error("create mi-py operator exception->", e);
            }
        }
    }

    public static MIPYUdpOperator create(MIPYUdpProtocol protocol){
        return new MIPYUdpOperator(protocol);
    }

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public void setExpands(Map<String, Object> data) {
        this.expands = data;
    }

    @Override
    public Object batchRead(Device device, List<PropertyMetadata> properties) throws Exception {
        // Cleared first so values from an earlier device or poll never mix into this result.
        resultsMap.clear();
        // The first poll for a device records its time and proceeds; a later one within 2000 ms
        // returns null. For example, polls at t=0 and t=1500 ms give a read and then null, and a
        // poll at t=2100 ms reads again and resets the timestamp.
        if (timeStampsMap.get(device.getDeviceId()) == null){
            timeStampsMap.put(device.getDeviceId(), System.currentTimeMillis());
        } else if (System.currentTimeMillis() - timeStampsMap.get(device.getDeviceId()) < 2000) {
            // polled again within 2 seconds: skip this read
            return null;
        }else {
            timeStampsMap.put(device.getDeviceId(), System.currentTimeMillis());
        }
        assert expands != null;
        String ip = deviceConfig.getIp();
        String token = deviceConfig.getToken();
        String model = String.valueOf(expands.get("category"));
        String deviceId = deviceConfig.getDeviceId() == null ? "" : deviceConfig.getDeviceId();
        String url = null;
        // The URL is built only for a gateway category or a configured sub-device id; the query
        // asks for sub-devices too, so one call serves both cases.
        if (model.contains("gateway") || !deviceId.isEmpty()){
            url = host + "/gateway?ip=" + ip + "&token=" + token +"&excludeSubDevices=false";
        }
        assert url != null;
        String result = HttpRequest.get(url).execute().body();
        LinkedTreeMap root = gson.fromJson(result, LinkedTreeMap.class);
        // Gson parses untyped JSON numbers as Double, hence the cast before taking the int code.
        Integer code = ((Double) root.get("code")).intValue();
        if (code == 0){
            LinkedTreeMap data = (LinkedTreeMap) root.get("data");
            // For a gateway, alarm.status, light.is_on, light.brightness and light.rgb are each
            // copied to every property whose "sid" expand names that field; a null field leaves
            // those properties unset.
            if (model.contains("gateway")){
                Object statusO = ((LinkedTreeMap) data.get("alarm")).get("status");
                String alarmStatus = statusO==null?"":String.valueOf(statusO);
                if (statusO != null){
                    properties.forEach((propertyMetadata) -> {
                        String sid = (String) propertyMetadata.getExpands().get("sid");
                        if (sid.equals("status")){
                            resultsMap.put(propertyMetadata.getId(), alarmStatus);
                        }
                    });
                }
                Object loStatusO = ((LinkedTreeMap)data.get("light")).get("is_on");
                Boolean is_on = loStatusO==null?false:(Boolean) loStatusO;
                if (loStatusO != null){
                    properties.forEach((propertyMetadata) -> {
                        String sid = (String) propertyMetadata.getExpands().get("sid");
                        if (sid.equals("is_on")){
                            resultsMap.put(propertyMetadata.getId(), is_on);
                        }
                    });
                }
                Object brightnessO = ((LinkedTreeMap) data.get("light")).get("brightness");
                // Brightness arrives as a Double, e.g. 80.0, and is stored as the Integer 80.
                Integer brightness = brightnessO==null?0:((Double)brightnessO).intValue();
                if (brightnessO != null){
                    properties.forEach((propertyMetadata -> {
                        String sid = (String) propertyMetadata.getExpands().get("sid");
                        if (sid.equals("brightness")){
                            resultsMap.put(propertyMetadata.getId(), brightness);
                        }
                    }));
                }
                Object rgbO = ((LinkedTreeMap) data.get("light")).get("rgb");
                String rgb = rgbO==null?"":(String) rgbO;
                if (rgbO != null){
                    properties.forEach((propertyMetadata -> {
                        String sid = (String) propertyMetadata.getExpands().get("sid");
                        if (sid.equals("rgb")){
                            resultsMap.put(propertyMetadata.getId(), rgb);
                        }
                    }));
                }
            }
            // For a sub-device, the subDevices entry whose sid matches the configured sid supplies
            // the values: each property's "prop" expand names the key read from its props, and the
            // loop stops at the first match.
            if (!deviceId.isEmpty()){
                List subDevices = (List)data.get("subDevices");
                String sid = String.valueOf(deviceConfig.getSid());
                for (Object subDevice : subDevices) {
                    LinkedTreeMap subDeviceMap = (LinkedTreeMap) subDevice;
                    String subDeviceSid = String.valueOf(subDeviceMap.get("sid"));
                    if (subDeviceSid.equals(sid)){
                        LinkedTreeMap props = (LinkedTreeMap) subDeviceMap.get("props");
                       properties.forEach((propertyMetadata) -> {
                           String prop = (String)propertyMetadata.getExpands().get("prop");
                           if (props.get(prop) != null){
                               resultsMap.put(propertyMetadata.getId(), props.get(prop));
                           }
                       });
                        break;
                    }
                }
            }
            // An empty result, from no matching sub-device or no non-null field, is reported as a
            // lost connection instead of being returned.
            if (resultsMap.isEmpty()){
                throw new ConnectException("device disconnect");
            }
            return resultsMap;
        }else {
            throw new Exception(String.valueOf(root.get("message")));
        }
    }

    @Override
    public void control(Device device, PropertyMetadata property, Object value) throws Exception {
        assert expands != null;
        String ip = deviceConfig.getIp();
        String token = deviceConfig.getToken();
        String model = String.valueOf(expands.get("category"));
        String url = null;
        Object method = String.valueOf(property.getExpands().get("method"));
        String func = String.valueOf(property.getExpands().get("func"));
        HashMap<String, Object> datas = new HashMap<>();
        // Booleans are sent as the type's configured true or false value, not as true/false.
        if (property.getMetaDataType() instanceof BooleanType){
            BooleanType dataType = (BooleanType) property.getMetaDataType();
            value = (Boolean) value
                    ? dataType.getTrueValue() : dataType.getFalseValue();
        }
        // Numbers are divided by the property's scalingFactor to two decimals, rounding half up;
        // e.g. 25 with factor 0.1 gives 250.00, sent as 250 for an IntType. scalingFactor must be
        // present as a Double.
        if (property.getMetaDataType() instanceof NumberType){
            BigDecimal result = new BigDecimal(String.valueOf(value));
            Double scalingFactor = (Double) property.getExpands().get("scalingFactor");
            BigDecimal divide = result.divide(new BigDecimal(scalingFactor), 2, BigDecimal.ROUND_HALF_UP);
            if (property.getMetaDataType() instanceof FloatType){
                value = divide.floatValue();
            }
            if (property.getMetaDataType() instanceof IntType){
                value = divide.intValue();
            }
        }
        datas.put("ip", ip);
        datas.put("token", token);
        datas.put("method", method);
        // The service takes params as a list, so the single value is wrapped.
        ArrayList<Object> params = new ArrayList<>();
        params.add(value);
        datas.put("params", params);
        // Gateway commands go to /gateway with a func name; otherwise the property's sid is
        // appended to the path and no func is sent.
        if (model.contains("gateway")){
            url = host + "/gateway";
            datas.put("func", func);
        }else {
            Object sid = String.valueOf(property.getExpands().get("sid"));
            url = host + "/gateway/" + sid;
        }
        JSONObject json = JSONUtil.createObj();
        json.putAll(datas);
        String result = HttpRequest.post(url).body(json.toJSONString(0), "application/json").execute().body();
        LinkedTreeMap root = gson.fromJson(result, LinkedTreeMap.class);
        Integer code = ((Double) root.get("code")).intValue();
        if (code != 0){
            throw new Exception(String.valueOf(root.get("message")));
        }
    }

    /**
     * Sends a sample payload to the local service, first as form parameters and then as a JSON
     * body, and prints each reply.
     */
    public static void main(String[] args){
        HashMap<String, Object> datas = new HashMap<>();
        datas.put("id", "123");
        ArrayList<Object> params = new ArrayList<>();
        params.add(20);
        datas.put("params", params);
        JSONObject json = JSONUtil.createObj();
        json.putAll(datas);
        try{
            String result = HttpUtil.post("http://127.0.0.1:9988/gateway", datas);
            System.out.println(result);
        }catch (Exception e){
            e.printStackTrace();
        }
        String result = HttpRequest.post("http://127.0.0.1:9988/gateway").body(json.toJSONString(0), "application/json").execute().body();
        LinkedTreeMap root = gson.fromJson(result, LinkedTreeMap.class);
        System.out.println(root);
    }
}
