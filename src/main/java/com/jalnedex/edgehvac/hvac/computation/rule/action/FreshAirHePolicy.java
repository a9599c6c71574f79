/*
 * Regulates fresh-air units in heating mode using three hysteresis loops over devices that are not
 * ALONE. The heating entries of the suAirTemp and suAirDewP config JSON give the targets, and the
 * supply temperature target is lowered by 2 in the LEAVEHOME scene. suAirDhSetRate follows the
 * supply temperature within ±3. suAirAhSwitch follows the dew point within ±1: the second loop
 * handles devices with a dew point sensor and the third handles the rest. An exception in any loop
 * skips the remaining work and is logged, and process still returns true.
 */
package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.hvac.business.FreshAirController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heating-mode counterpart of FreshAirCoPolicy. Devices without suAirDewP get the dew point
 * calculated from suAirTemp and suAirHumi, as in FreshAirCoPolicy.
 */
public class FreshAirHePolicy extends Policy{
    private static final Logger LOG = LoggerFactory.getLogger(FreshAirHePolicy.class);

    @Override
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.FRESHAIRHE)
                && getCurrentMode()!=null && getCurrentMode().getMain().equals(ModeType.HEATING.getMain());
    }

    @Override
    public Boolean process(PolicyMode input) {
        Map<String, String> config = getConfig();
        try {
            assert config != null;
            assert getCurrentMode() != null;
            ObjectMapper mapper = new ObjectMapper();
            FreshAirController freshAirController = (FreshAirController)getFreshAirController();
            int tmpTemp = mapper.readTree(config.get("suAirTemp")).get("heating").asInt();
            // The scene is only asserted to be non-null. Without assertions enabled, a null scene
            // throws on the next line and is logged.
            assert getCurrentScene() != null;
            // Example: a heating target of 22 becomes 20 when the scene is LEAVEHOME.
            int suAirSetTemp = getCurrentScene().equals(SceneType.LEAVEHOME)? tmpTemp - 2 : tmpTemp;
            Integer dewp = mapper.readTree(config.get("suAirDewP")).get("heating").asInt();
            assert freshAirController != null;
            freshAirController.getDevices().values().stream()
                    .filter(device -> device.getState()!=DeviceState.ALONE && device.getPropertyMetadataWithId("suAirTemp").isPresent())
                    .forEach(device -> device.getPropertyMetadataWithId("suAirDhSetRate").ifPresent(propertyMetadata -> {
                        // A supply temperature not read yet leaves the device unchanged.
                        if(device.getPropertyMetadataWithId("suAirTemp").get().getValue() == null) return;
                        Float suAirTemp = new BigDecimal(String.valueOf(device.getPropertyMetadataWithId("suAirTemp").get().getValue())).floatValue();
                        // With a set temperature of 20 the band is 17 to 23. Above 23 turns
                        // suAirDhSetRate off, below 17 turns it on, and anything in between keeps
                        // it. Here true is set when the supply air is too cold.
                        int dev = 3;
                        if(suAirTemp>(suAirSetTemp + dev)){
                            freshAirController.setSuAirDhSetRate(device,false);
                        }else if(suAirTemp<(suAirSetTemp - dev)){
                            freshAirController.setSuAirDhSetRate(device,true);
                        }
                    })
                    );

            freshAirController.getDevices().values().stream()
                    .filter(device -> device.getState()!=DeviceState.ALONE && device.getPropertyMetadataWithId("suAirAhSwitch").isPresent())
                    .forEach(device -> device.getPropertyMetadataWithId("suAirDewP").ifPresent(propertyMetadata -> {
                        int dev = 1;
                        // A dew point not read yet leaves the device unchanged.
                        if(propertyMetadata.getValue() == null) return;
                        Float currentDewp = new BigDecimal(String.valueOf(propertyMetadata.getValue())).floatValue();
                        // With target 10, a dew point above 11 switches suAirAhSwitch off, below 9
                        // switches it on, and 9 to 11 inclusive keep it.
                        if(currentDewp > (dewp + dev)){
                            freshAirController.setSuAirAhSwitch(device,false);
                        }else if (currentDewp < (dewp - dev)){
                            freshAirController.setSuAirAhSwitch(device,true);
                        }
                    }));

            freshAirController.getDevices().values().stream().filter(device -> device.getState() != DeviceState.ALONE && device.getPropertyMetadataWithId("suAirAhSwitch").isPresent()).forEach(device -> {
                // Devices with the sensor are skipped here, so each device is decided by only one
                // of the two dew point loops. A sensor with a null value is not replaced by the
                // calculation.
                if (!device.getPropertyMetadataWithId("suAirDewP").isPresent()) {
                    device.getPropertyMetadataWithId("suAirTemp").ifPresent(propertyMetadata -> {
                        device.getPropertyMetadataWithId("suAirHumi").ifPresent(humiMetadata -> {
                            Object currentTemp = propertyMetadata.getValue();
                            Object currentHumi = humiMetadata.getValue();
                            int dev = 1;
                            // Both readings must be present; otherwise the device is left
                            // unchanged.
                            if (null != currentTemp && null != currentHumi) {
                                Float currentDewp = CommonUtils.calDewPoint(new BigDecimal(String.valueOf(currentTemp)).floatValue(),
                                        new BigDecimal(String.valueOf(currentHumi)).floatValue());
                                //当前露点大于目标露点+1时需要关闭加湿开
                                if (currentDewp > dewp + dev) {
                                    freshAirController.setSuAirAhSwitch(device, false);
                                } else if (currentDewp < dewp - dev) {
                                    //当前露点小于目标露点-1时需要打开加湿开
                                    freshAirController.setSuAirAhSwitch(device, true);
                                }
                            }
                        });
                    });
                }
            });
        }catch (Exception e){
            LOG.error("freshAirHePolicy process exception->",e);
        }
        // true is returned regardless of outcome, including after a caught exception.
        return true;
    }

}
