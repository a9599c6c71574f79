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

public class FreshAirHePolicy extends Policy {

    private static final Logger LOG = LoggerFactory.getLogger(FreshAirHePolicy.class);

    @Override
    public boolean matches(PolicyMode input) {
        // Matches only FRESHAIRHE inputs while the current mode's main part equals the heating
        // main part; the null check keeps getMain() from being called on a missing mode.
        return input.getType().equals(PolicyType.FRESHAIRHE) && getCurrentModel() != null && getCurrentModel().getMain().equals(ModeType.HEATING.getMain());
    }

    @Override
    public Boolean process(PolicyMode input) {
        Map<String, String> config = getConfig();
        try {
            // Asserts run only with -ea; otherwise a null config fails at config.get below, and
            // the catch logs it.
            assert null != config;
            assert null != getCurrentModel();
            ObjectMapper mapper = new ObjectMapper();
            FreshAirController freshAirController = (FreshAirController) getFreshAirController();


            // Config value is JSON with a "heating" key, e.g. {"heating":22} gives 22, or 20 in
            // LEAVEHOME.
            int tmpTemp = mapper.readTree(config.get("suAirTemp")).get("heating").asInt();
            assert null != getCurrentScene();
            // 出差/请假 需要x-2
            int suAirSetTemp = getCurrentScene().equals(SceneType.LEAVEHOME) ? tmpTemp - 2 : tmpTemp;
            Integer dewp = mapper.readTree(config.get("suAirDewP")).get("heating").asInt();
            // 送风除湿比例是否达标
            assert null != freshAirController;
            // ALONE devices and devices without a supply air temperature are skipped.
            freshAirController.getDevices().values().stream().filter(device -> device.getState() != DeviceState.ALONE && device.getPropertyMetadataWithId("suAirTemp").isPresent()).forEach(device -> {
                device.getPropertyMetadataWithId("suAirDhSetRate").ifPresent(propertyMetadata -> {
                    // 送风温度低 降除湿比例
                    Float suAirTemp = new BigDecimal(
                            String.valueOf(
                                    device.getPropertyMetadataWithId("suAirTemp")
                                            .get()
                                            .getValue()))
                            .floatValue();

                    // Band of 3 around the setpoint: with 22, above 25 passes false, below 19
                    // passes true, and 19 to 25 leaves the rate unchanged.
                    int dev = 3;
                    if (suAirTemp > suAirSetTemp + dev) {
                        freshAirController.setSuAirDhSetRate(device, false);
                    } else if (suAirTemp < suAirSetTemp - dev) {
                        freshAirController.setSuAirDhSetRate(device, true);
                    }
                });
            });

            // 送风露点温度 偏差 1 有加湿开关
            freshAirController.getDevices().values().stream().filter(device -> device.getState() != DeviceState.ALONE && device.getPropertyMetadataWithId("suAirAhSwitch").isPresent()).forEach(device -> {
                device.getPropertyMetadataWithId("suAirDewP").ifPresent(propertyMetadata -> {
                    // Band of 1 around the target dew point: with 10, above 11 turns
                    // humidification off, below 9 turns it on, otherwise no change.
                    int dev = 1;
                    // A value that is not numeric, including null, throws here. The catch is
                    // outside both loops, so the remaining devices are skipped for this run.
                    Float currentDewp = new BigDecimal(String.valueOf(propertyMetadata.getValue())).floatValue();

                    if (currentDewp > dewp + dev) {
                        freshAirController.setSuAirAhSwitch(device, false);
                    } else if (currentDewp < dewp - dev) {
                        freshAirController.setSuAirAhSwitch(device, true);
                    }
                });
                // Without a measured dew point, it is computed from supply temperature and
                // humidity. Nothing happens if either value is null.
                if (!device.getPropertyMetadataWithId("suAirDewP").isPresent()) {
                    device.getPropertyMetadataWithId("suAirTemp").ifPresent(propertyMetadata -> {
                        device.getPropertyMetadataWithId("suAirHumi").ifPresent(humiMetadata -> {
                            Object currentTemp = propertyMetadata.getValue();
                            Object currentHumi = humiMetadata.getValue();
                            int dev = 1;
                            if (null != currentTemp && null != currentHumi) {
                                Float currentDewp = CommonUtils.calDewoint(new BigDecimal(String.valueOf(currentTemp)).floatValue(),
                                        new BigDecimal(String.valueOf(currentHumi)).floatValue());
                                //当前露点大于目标露点+1时需要关闭加湿开
                                if (currentDewp > dewp + 1) {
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


        } catch (Exception e) {
            // Every failure, including a missing config key, is only logged.
            LOG.error("freshAirHePolicy process exception->", e);
        }
        // Always true, whether or not any device was changed.
        return true;
    }
}
