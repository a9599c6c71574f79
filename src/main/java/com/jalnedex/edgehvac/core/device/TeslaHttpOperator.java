/*
 * Reads and controls a vehicle through an HTTP vehicle API, acting as an IOOperator for one
 * configured car. create copies the protocol's expand values into a TeslaHttpConfig, whose token
 * and car id then build every request URL. batchRead fetches the car's full data document,
 * throttled per device id through a static timestamp map shared by all instances, and maps each
 * device property to a response field found by name through reflection. control posts to a path
 * chosen from the property's expands and turns a false result in the reply into an exception.
 */
package com.jalnedex.edgehvac.core.device;

import com.google.gson.Gson;
import com.jalnedex.edgehvac.core.config.TeslaHttpConfig;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.server.tesla.CarDataDetailsBean;
import com.jalnedex.edgehvac.core.server.tesla.TResponseBean;
import com.jalnedex.edgehvac.core.utils.OkHttpUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 特斯拉云接入协议
 * */
public class TeslaHttpOperator implements IOOperator {
    private static final Logger LOG = LoggerFactory.getLogger(TeslaHttpOperator.class);

    /**
     * Only set through setExpands; the constructor reads the protocol's expands into a local
     * variable and never assigns this field, so getExpands returns null until setExpands is
     * called.
     */
    private Map<String, Object> expands;
    /**
     * Filled by the constructor; its token gates both batchRead and control, and its car id forms
     * every request URL.
     */
    private final TeslaHttpConfig deviceConfig = new TeslaHttpConfig();
    /**
     * Reused across batchRead calls: the same map instance is returned each time and cleared at
     * the start of the next call, so a caller holding an earlier result sees it emptied.
     */
    Map<String, Object> resultsMap = new HashMap<>();

    /**
     * Static, so the five-second throttle applies per device id across every operator instance; it
     * holds the time of the last read let through for each device id.
     */
    private static final HashMap<String, Long> timeStampsMap = new HashMap<>();

    public static final String BASE_URL = "https://api.vehicle-gateway.example";

    /**
     * The system property edgehvac.vehicleApiUrl points the operator at another vehicle API; BASE_URL
     * is the default.
     */
    private final String baseUrl = System.getProperty("edgehvac.vehicleApiUrl", BASE_URL);

    /**
     * Each declared field of TeslaHttpConfig gets the expand value whose key equals the field
     * name, so a missing key leaves that field null; only IllegalAccessException is caught and
     * logged, so a value of the wrong type makes Field.set throw IllegalArgumentException out of
     * the constructor.
     */
    private TeslaHttpOperator(TeslaHttpProtocol protocol){
        Map<String, Object> expands = protocol.getExpands();
        Class<TeslaHttpConfig> configClass = TeslaHttpConfig.class;
        Field[] declaredFields = configClass.getDeclaredFields();
        for (Field f :declaredFields) {
            try {
                f.setAccessible(true);
                f.set(deviceConfig,expands.get(f.getName()));
            } catch (IllegalAccessException e) {
                LOG.error("create tesla http operator exception->", e);
            }
        }
    }

    /**
     * The only way to build an operator, since the constructor is private.
     */
    public static TeslaHttpOperator create(TeslaHttpProtocol protocol){
        return new TeslaHttpOperator(protocol);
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
     */
    @Override
    public Object batchRead(Device device, List<PropertyMetadata> properties) throws Exception {
        //拉取数据间隔不得小于5s
        resultsMap.clear();
        // The first read for a device records the time and proceeds; later reads less than 5000 ms
        // after the recorded time return null without refreshing it, e.g. reads at 0, 3000 and
        // 6000 ms: the first and third go out, the second returns null. The time is recorded
        // before the token check, so a call that then throws still counts.
        if (timeStampsMap.get(device.getDeviceId()) == null){
            timeStampsMap.put(device.getDeviceId(), System.currentTimeMillis());
        }else{
            if (System.currentTimeMillis() - timeStampsMap.get(device.getDeviceId()) < 5000){
                return null;
            }
            timeStampsMap.put(device.getDeviceId(), System.currentTimeMillis());
        }
        // Only the token is checked here; the car id is put into the URL as it stands.
        if (deviceConfig.getToken() != null && !deviceConfig.getToken().isEmpty()){
            String result = OkHttpUtils.getInstance().get(baseUrl + "/api/tapi_car/" + deviceConfig.getCarId() + "/",deviceConfig.getToken());
            // A null response skips the mapping and returns resultsMap empty.
            if (result !=null){
                CarDataDetailsBean carDataDetailsBean = new Gson().fromJson(result, CarDataDetailsBean.class);
                // Each device property yields at most one entry in resultsMap, keyed by its id.
                device.getProperties().forEach(propertyMetadata -> {
                    Object rFieldNameO = propertyMetadata.getExpands().get(ExpandType.RFIELDNAME.getName());
                    // A property with no read-field name gets the value false on the metadata
                    // itself and no entry in resultsMap.
                    if (rFieldNameO == null){
                        propertyMetadata.setValue(false);
                    }else{
                        try {
                            Object fieldValueByName = null;
                            Object gui_distance_units = null;
                            // Lookup searches the top-level response first, then the nested state
                            // beans in a fixed order; the first bean with a non-null field of that
                            // name wins, so a name present but null in one bean falls through to
                            // the next.
                            Field[] declaredFields = CarDataDetailsBean.ResponseBean.class.getDeclaredFields();
                            for (Field declaredField : declaredFields) {
                                declaredField.setAccessible(true);
                                if (declaredField.getName().equals(rFieldNameO)){
                                    fieldValueByName = declaredField.get(carDataDetailsBean.getResponse());
                                    break;
                                }
                            }
                            if (fieldValueByName == null){
                                declaredFields = CarDataDetailsBean.ResponseBean.ChargeStateBean.class.getDeclaredFields();
                                for (Field declaredField : declaredFields) {
                                    declaredField.setAccessible(true);
                                    if (declaredField.getName().equals(rFieldNameO)){
                                        fieldValueByName = declaredField.get(carDataDetailsBean.getResponse().charge_state);
                                        break;
                                    }
                                }
                            }

                            if (fieldValueByName == null){
                                declaredFields = CarDataDetailsBean.ResponseBean.ClimateStateBean.class.getDeclaredFields();
                                for (Field declaredField : declaredFields) {
                                    declaredField.setAccessible(true);
                                    if (declaredField.getName().equals(rFieldNameO)){
                                        fieldValueByName = declaredField.get(carDataDetailsBean.getResponse().climate_state);
                                        break;
                                    }
                                }
                            }

                            if (fieldValueByName == null){
                                declaredFields = CarDataDetailsBean.ResponseBean.DriveStateBean.class.getDeclaredFields();
                                for (Field declaredField : declaredFields) {
                                    declaredField.setAccessible(true);
                                    if (declaredField.getName().equals(rFieldNameO)){
                                        fieldValueByName = declaredField.get(carDataDetailsBean.getResponse().drive_state);
                                        break;
                                    }
                                }
                            }

                            if (fieldValueByName == null){
                                // This loop has no break so it keeps scanning to also capture
                                // gui_distance_units; the unit is only read when no earlier bean
                                // gave a value for the name.
                                declaredFields = CarDataDetailsBean.ResponseBean.GuiSettingsBean.class.getDeclaredFields();
                                for (Field declaredField : declaredFields) {
                                    declaredField.setAccessible(true);
                                    if (declaredField.getName().equals(rFieldNameO)){
                                        fieldValueByName = declaredField.get(carDataDetailsBean.getResponse().gui_settings);
                                    }
                                    if (declaredField.getName().equals("gui_distance_units")){
                                        gui_distance_units = declaredField.get(carDataDetailsBean.getResponse().gui_settings);
                                    }
                                }
                            }

                            if (fieldValueByName == null){
                                declaredFields = CarDataDetailsBean.ResponseBean.VehicleConfigBean.class.getDeclaredFields();
                                for (Field declaredField : declaredFields) {
                                    declaredField.setAccessible(true);
                                    if (declaredField.getName().equals(rFieldNameO)){
                                        fieldValueByName = declaredField.get(carDataDetailsBean.getResponse().vehicle_config);
                                        break;
                                    }
                                }
                            }

                            if (fieldValueByName == null){
                                declaredFields = CarDataDetailsBean.ResponseBean.VehicleStateBean.class.getDeclaredFields();
                                for (Field declaredField : declaredFields) {
                                    declaredField.setAccessible(true);
                                    if (declaredField.getName().equals(rFieldNameO)){
                                        fieldValueByName = declaredField.get(carDataDetailsBean.getResponse().vehicle_state);
                                        break;
                                    }
                                }
                                // speed_limit_mode and software_update are searched only inside
                                // this branch, after vehicle_state itself gave no value.
                                if (fieldValueByName == null){
                                    declaredFields = CarDataDetailsBean.ResponseBean.VehicleStateBean.SpeedLimitModeBean.class.getDeclaredFields();
                                    for (Field declaredField : declaredFields) {
                                        declaredField.setAccessible(true);
                                        if (declaredField.getName().equals(rFieldNameO)){
                                            fieldValueByName = declaredField.get(carDataDetailsBean.getResponse().vehicle_state.speed_limit_mode);
                                            break;
                                        }
                                    }
                                }

                                if (fieldValueByName == null){
                                    declaredFields = CarDataDetailsBean.ResponseBean.VehicleStateBean.SoftwareUpdateBean.class.getDeclaredFields();
                                    for (Field declaredField : declaredFields) {
                                        declaredField.setAccessible(true);
                                        if (declaredField.getName().equals(rFieldNameO)){
                                            fieldValueByName = declaredField.get(carDataDetailsBean.getResponse().vehicle_state.software_update);
                                            break;
                                        }
                                    }
                                }
                            }

                            //处理特殊字段的特殊值
                            if(rFieldNameO.equals("odometer")){
                                // When the GUI reports km/hr the odometer is multiplied by 1.609,
                                // e.g. 100 becomes 160.9; a null odometer becomes the string null,
                                // BigDecimal throws NumberFormatException and the property gets no
                                // entry.
                                if ( Objects.equals(gui_distance_units, "km/hr") ){
                                    fieldValueByName = new BigDecimal(String.valueOf(fieldValueByName)).multiply(new BigDecimal("1.609")).doubleValue();
                                }

                            }
                            // A name found in no bean still stores null under the property id.
                            resultsMap.put(propertyMetadata.getId(),fieldValueByName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return resultsMap;
        }else{
            // Thrown without any request when the token is null or empty.
            throw new ConnectException("require auth token and carId");
        }
    }

    /**
     * 执行控制
     */
    @Override
    public void control(Device device, PropertyMetadata property, Object value) throws Exception {
        if (deviceConfig.getToken() != null && !deviceConfig.getToken().isEmpty()) {
            // The URL is the base, the car id and then a path from the property's expands, e.g.
            // car id 7 and path p give baseUrl + /api/tapi_car/7/p/.
            String url = baseUrl + "/api/tapi_car/" + deviceConfig.getCarId() + "/";
            Object wFieldNameO = property.getExpands().get(ExpandType.WFIELDNAME.getName());
            Object pathO = property.getExpands().get(ExpandType.PATH.getName());
            // For boolean properties without a fixed path, true picks the open path and false the
            // close path; any other value, or a non-boolean property without a path, reaches the
            // null check below and throws.
            if (property.getMetaDataType() instanceof BooleanType){
                if (pathO == null && Objects.equals(true, value)){
                    pathO = property.getExpands().get(ExpandType.OPENPATH.getName());
                }else if (pathO == null && Objects.equals(false, value)){
                    pathO = property.getExpands().get(ExpandType.CLOSEPATH.getName());
                }
            }
            if (pathO == null){
                throw new Exception("control property id-> " + property.getId() + " failured, exception->" + ("path = null"));
            }else{
                url += pathO+ "/";
            }
            Map<String, Object> params = new HashMap<>();
            // Without a write-field name the request is posted with null params; otherwise the
            // single parameter maps the write-field name to the requested value.
            if (wFieldNameO == null){
                params = null;
            }else{
                params.put((String) wFieldNameO, value);
            }
            String result = OkHttpUtils.getInstance().post(url, params, deviceConfig.getToken());
            // A null reply is treated as success; only a parsed reply whose result is false raises
            // an exception carrying the API's reason.
            if (result != null){
                TResponseBean tResponseBean = new Gson().fromJson(result, TResponseBean.class);
                if (!tResponseBean.response.result)
                    throw new Exception("control property id-> " + property.getId() + " failured, exception->" + (tResponseBean.response.reason));
            }
        }else{
            // Same token check as batchRead; no request is sent when it fails.
            throw new ConnectException("require auth token and carId");
        }
    }
}
