/*
 * Runs two car-driven automations. process runs while the system is on in the LEAVEHOME scene. For
 * each car device with an enabled goHome scene that is moving less than 2 km from the edge box, it
 * samples distances per device in tendencyArrs. Once ten samples are held and the car is closer
 * than all of them, it either restores the saved mode and scene or moves the seven controllers to
 * an AutoScene, then posts a SystemStateMessage. noticeUpdateCarScene handles a carScene/leaveHome
 * bus message by setting the car's AC and setpoints and, for cars without setTemperature,
 * switching garage doors on.
 */
package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.SmartCarController;
import com.jalnedex.edgehvac.hvac.business.SmartHomeController;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.CarSceneData;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.StrMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarPolicy extends Policy {
    private static final Logger LOG = LoggerFactory.getLogger(CarPolicy.class);
    /**
     * This is the equatorial earth radius in kilometres, so getDistance returns kilometres.
     */
    private static final double EarthRadius = 6378.137;
    /**
     * One list per car device, kept across calls. It holds up to 10 distance samples and is
     * cleared once that car is 2 km or more away.
     */
    private final Map<String, ArrayList<Double>> tendencyArrs;

    public CarPolicy() {
        tendencyArrs = new ConcurrentHashMap<>();
    }

    @Override
    public boolean matches(PolicyMode input) {
        // Besides the CAR type, the system switch must already be on.
        return input.getType().equals(PolicyType.CAR)&& getCurrentSysSwitch();
    }

    @Override
    public Object process(PolicyMode input) {
        try {
            String filePath = ReallinksEventBus.getPath()+"temp/tempconfig.properties";
            File localFile = new File(filePath);
            // Without the saved-state file this cycle does nothing; unlike AutoRestartPolicy, this
            // method does not create the file.
            if (!localFile.exists()) {
                return false;
            }
            // Approach detection is active only while the switch is on and the scene is LEAVEHOME.
            if(!getCurrentSysSwitch() || !getCurrentScene().equal(SceneType.LEAVEHOME)){
                return false;
            }
            SmartCarController scController = (SmartCarController) getSCController();
            Map<String, CarSceneData> sceneDatas = scController.getSceneDatas();
            // deviceType is matched as a case-insensitive substring, so a value like SmartCar
            // qualifies. The lambda returns below skip only the current device or scene, but any
            // exception ends the whole pass in the catch.
            scController.getDevices().values().stream()
                    .filter(device -> ((String) device.getExpand("deviceType").get()).toLowerCase().contains("car"))
                    .forEach(device -> {
                                CarSceneData carSceneData = sceneDatas.get(device.getDeviceId());
                                if (carSceneData == null) return;
                                carSceneData.getSceneContent().forEach(scene -> {
                                    // status is unboxed from the params, so a scene without it
                                    // throws and ends up in the catch.
                                    if(!(Boolean) scene.getParams().get("status")) return;
                                    switch ((String) scene.getParams().get("sceneType")){
                                        case "goHome"->{
                                            double boxLongitude = ReallinksEventBus.getProductInfo().getEdge().getLocation().getLongitude();
                                            double boxLatitude = ReallinksEventBus.getProductInfo().getEdge().getLocation().getLatitude();
                                            AtomicReference<Double> carLongitude = new AtomicReference<>();
                                            AtomicReference<Double> carLatitude = new AtomicReference<>();
                                            if(!device.getExpand("speed").isPresent()) return;
                                            BigDecimal speed = new BigDecimal(String.valueOf(device.getExpand("speed").get()));//m/s
                                            LOG.info("car speed->"+speed.floatValue()+" running");
                                            // A car whose speed is zero or below is ignored and
                                            // adds no distance sample.
                                            if(speed.floatValue() <= 0) return;
                                            // A null coordinate value leaves the reference unset,
                                            // and the check below treats that as no position.
                                            device.getPropertyMetadataWithId("longitude").ifPresent(propertyMetadata -> carLongitude.set(propertyMetadata.getValue()!=null?new BigDecimal(String.valueOf(propertyMetadata.getValue())).doubleValue():null));
                                            device.getPropertyMetadataWithId("latitude").ifPresent(propertyMetadata -> carLatitude.set(propertyMetadata.getValue()!=null? new BigDecimal(String.valueOf(propertyMetadata.getValue())).doubleValue() : null));
                                            if(carLongitude.get() == null || carLatitude.get() == null) return;
                                            double distance = getDistance(boxLatitude,boxLongitude,carLatitude.get(),carLongitude.get());//km
                                            // The per-device list is created on the first sample
                                            // and kept between process calls. This local variable
                                            // shadows the field.
                                            ArrayList<Double> tendencyArrs = this.tendencyArrs.computeIfAbsent(device.getDeviceId(), id -> new ArrayList<>());
                                            LOG.info("car carLongitude->"+carLongitude.get()+" carLatitude->"+carLatitude.get()+" offset home: distance->"+distance);
                                            // At 2 km or more the history is dropped, so a new
                                            // approach starts collecting samples from scratch.
                                            if(distance>=2) {
                                                tendencyArrs.clear();
                                                return;
                                            }
                                            // collect distances first, then act only when the car keeps approaching
                                            if(tendencyArrs.size()<10){
                                                tendencyArrs.add(distance);
                                                return;
                                            }
                                            // The list stops growing at ten, so once it is full
                                            // every call compares against the minimum of those
                                            // first ten samples until the car goes 2 km or more
                                            // away. For example, samples from 1.9 down to 1.0 give
                                            // a minimum of 1.0: a reading of 0.9 triggers, and so
                                            // does every later reading below 1.0.
                                            double min = getMin(tendencyArrs.toArray());
                                            LOG.info("tendencys arr count > 10, last min->"+min);
                                            if(distance>=min) return;

                                            // The saved mode and scene are read from the file
                                            // again each time the trigger fires. Both must be
                                            // present even for the auto-scene branch, which does
                                            // not use them.
                                            Map<String, String> allProperties = CommonUtils.getAllProperties(filePath);
                                            String lmode = allProperties.get("lmode");
                                            String scenetype = allProperties.get("scenetype");
                                            if(lmode==null || scenetype==null){
                                                return;
                                            }
                                            // When the switch is off, the saved scene and mode are
                                            // restored and START is emitted, as in
                                            // AutoRestartPolicy. When it is on, the scene is
                                            // replaced by one AutoScene instance shared by all
                                            // seven controllers.
                                            if(!getCurrentSysSwitch()) {
                                                LOG.info("go home scene start. open system switch & last mode");
                                                ReallinksEventBus.setSystemSwitch(true);
                                                ReallinksEventBus.setScene(SceneType.toSceneType(scenetype));
                                                ReallinksEventBus.setModeType(ModeType.toModeType(lmode));
                                                ReallinksEventBus.setEventType(RLEventType.START);
                                            }else{
                                                LOG.info("go home scene start. change scene to auto");
                                                AutoScene autoScene = new AutoScene();
                                                // System state is set first so that the message
                                                // built below reports AUTO.
                                                ReallinksEventBus.getSystemState().setScene(SceneType.AUTO);
                                                ReallinksEventBus.energyController.changeScene(autoScene);
                                                ReallinksEventBus.freshAirController.changeScene(autoScene);
                                                ReallinksEventBus.hexController.changeScene(autoScene);
                                                ReallinksEventBus.hmiController.changeScene(autoScene);
                                                ReallinksEventBus.extendController.changeScene(autoScene);
                                                ReallinksEventBus.scController.changeScene(autoScene);
                                                ReallinksEventBus.shController.changeScene(autoScene);
                                                // Saving AUTO means that a later restore by
                                                // AutoRestartPolicy, which reads scenetype from this
                                                // same file, comes back in AUTO.
                                                CommonUtils.setProperty(ReallinksEventBus.getPath()+"temp/tempconfig.properties", "scenetype", SceneType.AUTO.getName());
                                            }
                                            // This is the same state message as in
                                            // AutoRestartPolicy: a null mode becomes refrigeration
                                            // and SLEEP becomes AUTO. One message is posted for
                                            // each device that triggers.
                                            SystemStateMessage smessage = new SystemStateMessage()
                                                    .setSSMessageId("")
                                                    .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                                                    .setSystemSwitch(ReallinksEventBus.getSystemState().getSystemSwitch())
                                                    .setMode(ReallinksEventBus.getSystemState().getMode()==null? ModeType.REFRIGERATION.getMain() : ReallinksEventBus.getSystemState().getMode().toStr())
                                                    .setScene(ReallinksEventBus.getSystemState().getScene().equal(SceneType.SLEEP)? SceneType.AUTO.getName() : ReallinksEventBus.getSystemState().getScene().getName())
                                                    .setFanSpeed(ReallinksEventBus.getSystemState().getFanSpeed());
                                            EventBusUtil.post(smessage);
                                            break;
                                        }
                                    }
                                });
                            }
                    );
        }catch (Exception e){
            LOG.error("CarPolicy process exception->",e);
        }
        // true is returned whether or not anything triggered, including after a caught exception.
        return true;
    }

    public static double getMin(Object[] arr){
        // The elements are boxed Doubles from ArrayList.toArray, and the cast unboxes them; for
        // example, [1.5, 1.2, 1.8] gives 1.2.
        double min = (double) arr[0];// assumes arr has at least one element
        for(int i=1;i<arr.length;i++){
            if(min>(double) arr[i]){
                min = (double) arr[i];
            }
        }
        return min;
    }

    /**
     * This is a Guava EventBus handler. Only a StrMessage named carScene with value leaveHome has
     * any effect.
     */
    @Subscribe
    public void noticeUpdateCarScene(StrMessage message){
        if(message == null){
            return;
        }
        if(message.getName().equals("carScene") && message.getValue().equals("leaveHome")){
            SmartCarController scController = (SmartCarController) getSCController();
            SmartHomeController shController= (SmartHomeController) getSHController();
            Map<String, CarSceneData> sceneDatas = scController.getSceneDatas();
            scController.getDevices().values().stream()
                    .filter(device -> ((String) device.getExpand("deviceType").get()).toLowerCase().contains("car"))
                    .forEach(device -> {
                                CarSceneData carSceneData = sceneDatas.get(device.getDeviceId());
                                if (carSceneData == null) return;
                                carSceneData.getSceneContent().forEach(scene -> {
                                    // Disabled scenes are skipped. A missing status fails on
                                    // unboxing, and because this method has no catch, the
                                    // exception goes back to the EventBus.
                                    if(!(Boolean) scene.getParams().get("status")) return;
                                    switch ((String) scene.getParams().get("sceneType")){
                                        case "leaveHome"->{
                                            LOG.info("leave home scene start.");
                                            // start the car AC in advance
                                            scController.setACSwitch(device.getDeviceId(),(Boolean) scene.getParams().get("acSwitch"));
                                            // A car that exposes setTemperature gets one setpoint
                                            // from mainSetTemperature; otherwise separate main and
                                            // secondary setpoints are written.
                                            if(device.getPropertyMetadataWithId("setTemperature").isPresent()){
                                                scController.setTemperature(device.getDeviceId(),scene.getParams().get("mainSetTemperature"));
                                            }else{
                                                // Only this branch, for cars without setTemperature,
                                                // reaches the garage-door step. A home device
                                                // matches only when its deviceType is exactly
                                                // garageDoor, and the doors are switched once per
                                                // matching car and scene.
                                                scController.setMainTemperature(device.getDeviceId(),scene.getParams().get("mainSetTemperature"));
                                                scController.setSecTemperature(device.getDeviceId(),scene.getParams().get("secSetTemperature"));
                                                // open the garage door
                                                shController.getDevices().values().stream()
                                                        .filter(homeDevice -> homeDevice.getExpand("deviceType").isPresent() && homeDevice.getExpand("deviceType").get().equals("garageDoor"))
                                                        .forEach(homeDevice -> {
                                                            shController.setSwitch(homeDevice.getDeviceId(),true);
                                                        });
                                            }
                                            break;
                                        }
                                    }
                                });
                            }
                    );
        }
    }

    /**
     * Computes the haversine distance. a and b are the latitude and longitude differences in
     * radians. 2·asin(sqrt(sin²(a/2)+cos·cos·sin²(b/2))) is the central angle, which is then
     * scaled by EarthRadius.
     */
    private double getDistance(double firstLatitude, double firstLongitude, double secondLatitude, double secondLongitude) {
        double firstRadLat = rad(firstLatitude);
        double firstRadLng = rad(firstLongitude);
        double secondRadLat = rad(secondLatitude);
        double secondRadLng = rad(secondLongitude);
        double a = firstRadLat - secondRadLat;
        double b = firstRadLng - secondRadLng;
        double cal = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(firstRadLat) * Math.cos(secondRadLat)* Math.pow(Math.sin(b / 2), 2))) * EarthRadius;
        // Rounds to four decimals: 1.23456 km becomes 12345.6, rounds to 12346, and is returned as
        // 1.2346.
        return Math.round(cal * 10000d) / 10000d;//km
    }
    private static double rad(double d) {
        // Converts degrees to radians; for example, 180 becomes π.
        return d * Math.PI / 180.0;
    }
}
