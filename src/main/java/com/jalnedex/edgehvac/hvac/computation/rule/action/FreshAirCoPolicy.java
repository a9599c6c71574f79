/*
 * Regulates fresh-air units in refrigeration mode using two hysteresis loops over devices that are
 * not ALONE. The target supply temperature and dew point come from the suAirTemp and suAirDewP
 * config entries. Each entry is a JSON object keyed by dehumidity or refrigeration, and the key is
 * chosen by whether the current mode has the dehumidity adjunct. The first loop sets
 * suAirDhSetRate from the measured or calculated dew point, and the second sets suAirRhSwitch from
 * the supply temperature. Any exception stops both loops and is logged, and process still returns
 * true.
 */
package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreshAirCoPolicy extends Policy{
    private static final Logger LOG = LoggerFactory.getLogger(FreshAirCoPolicy.class);
    @Override
    public boolean matches(PolicyMode input) {
        // Only refrigeration main modes qualify, whatever adjuncts they carry.
        return input.getType().equals(PolicyType.FRESHAIRCO)
                && getCurrentMode()!=null && getCurrentMode().getMain().equals(ModeType.REFRIGERATION.getMain());
    }

    @Override
    public Boolean process(PolicyMode input) {
        Map<String, String> config = getConfig();
        try {
            // assert runs only with assertions enabled. Otherwise a null config fails at the first
            // config.get and ends up in the catch.
            assert config != null;
            assert getCurrentMode() != null;
            ObjectMapper mapper = new ObjectMapper();
            FreshAirController freshAirController = (FreshAirController)getFreshAirController();
            int suAirSetTemp;
            Integer dewp;
            // For example, with suAirDewP {"refrigeration":14,"dehumidity":12}, a mode with the
            // dehumidity adjunct targets a dew point of 12.
            if(getCurrentMode().getAdjuncts().contains("dehumidity")){
                suAirSetTemp = mapper.readTree(config.get("suAirTemp")).get("dehumidity").asInt();
                dewp = mapper.readTree(config.get("suAirDewP")).get("dehumidity").asInt();
            }else{
                suAirSetTemp = mapper.readTree(config.get("suAirTemp")).get("refrigeration").asInt();
                dewp = mapper.readTree(config.get("suAirDewP")).get("refrigeration").asInt();
            }
            assert freshAirController != null;
            // Only devices that expose suAirDhSetRate are considered for the dew point rule.
            freshAirController.getDevices().values().stream().filter(device -> device.getState()!= DeviceState.ALONE && device.getPropertyMetadataWithId("suAirDhSetRate").isPresent()).forEach(((device) -> {
                device.getPropertyMetadataWithId("suAirDewP").ifPresent(propertyMetadata -> {
                    // A dew point not read yet leaves the device unchanged.
                    if(propertyMetadata.getValue() == null) return;
                    Float currentDewp = new BigDecimal(String.valueOf(propertyMetadata.getValue())).floatValue();
                    int dev = 2;
                    // The hysteresis band sits 2 below the target. With target 14, a reading of
                    // 14.5 sets true, 12 sets false, and 13 leaves the current setting.
                    if(currentDewp > dewp){
                        freshAirController.setSuAirDhSetRate(device,true);
                    }else if(currentDewp<=(dewp - dev)){
                        freshAirController.setSuAirDhSetRate(device,false);
                    }
                });
                // A device that has the suAirDewP property never uses the calculated fallback,
                // even while its value is still null.
                if(device.getPropertyMetadataWithId("suAirDewP").isPresent()) return;
                // no dew point sensor: compute it from temperature and humidity
                device.getPropertyMetadataWithId("suAirTemp").ifPresent(propertyMetadata -> {
                    device.getPropertyMetadataWithId("suAirHumi").ifPresent(humiMetadata -> {
                        Object currentTemp = propertyMetadata.getValue();
                        Object currentHumi = humiMetadata.getValue();
                        int dev = 2;
                        if(currentTemp == null || currentHumi == null) return;
                        // The same band as the sensor path is applied here, to the dew point
                        // calculated from supply temperature and humidity.
                        Float currentDewp = CommonUtils.calDewPoint(new BigDecimal(String.valueOf(currentTemp)).floatValue(),new BigDecimal(String.valueOf(currentHumi)).floatValue());
                        if (currentDewp > dewp){
                            freshAirController.setSuAirDhSetRate(device,true);
                        }else if(currentDewp<=(dewp - dev)){
                            freshAirController.setSuAirDhSetRate(device,false);
                        }
                    });
                });
            }));
            freshAirController.getDevices().values().stream().filter(device -> device.getState()!=DeviceState.ALONE && device.getPropertyMetadataWithId("suAirTemp").isPresent()).forEach(device -> {
                device.getPropertyMetadataWithId("suAirRhSwitch").ifPresent(propertyMetadata -> {
                    // A supply temperature not read yet leaves the device unchanged.
                    if(device.getPropertyMetadataWithId("suAirTemp").get().getValue() == null) return;
                    Float suAirTemp = new BigDecimal(String.valueOf(device.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                    int dev = 2;
                    // The band is ±2 around the set temperature. With a setting of 18, 20.5
                    // switches suAirRhSwitch off, 15.5 switches it on, and 16 to 20 inclusive
                    // leave it as is.
                    if(suAirTemp > (suAirSetTemp + dev)){
                        freshAirController.setSuAirRhSwitch(device,false);
                    }else if(suAirTemp < (suAirSetTemp - dev)){
                        freshAirController.setSuAirRhSwitch(device,true);
                    }
                });

            });
        }catch (Exception e){
            LOG.error("freshAirCoPolicy process exception->",e);
        }
        return true;
    }

}
