/*
 * Drives per-room cooling and heating equipment from each room's temperature against its setpoint,
 * and shuts the whole system off once every room device has stayed off for more than five minutes.
 * matches accepts a rule input only for HMI policies, only while a non-ventilation mode is set and
 * only while the system switch is on. process runs the idle-shutdown check first, then the
 * per-device hysteresis loop. The instance keeps two values across calls: the time the all-off
 * streak began, and a condensation lock that proDewp sets and clears from the dew point in cooling
 * and that process releases in any other mode.
 */
package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.google.common.base.Strings;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.HMIController;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HMI 温控规则
 */
public class HMIPolicy extends Policy {

    private static final Logger LOG = LoggerFactory.getLogger(HMIPolicy.class);
    /**
     * 冷凝保护锁
     */
    private Boolean coEquipLock = false;

    /**
     * Holds the milliseconds at which the current all-off streak was first seen, and is null
     * whenever some device reports on. process fills it before the check and clears it in the else
     * branch, so the five-minute count starts at the first call that finds every switch off.
     */
    private Long timeStamp = null;

    @Override
    public boolean matches(final PolicyMode input) {
        // A null mode makes this false before getMain is reached. Ventilation is excluded by
        // comparing main parts, so every variant sharing that main is left to other rules.
        return ((input.getType().equals(PolicyType.HMI)) && getCurrentMode() != null) &&
                (!getCurrentMode().getMain().equals(ModeType.VENTILATE.getMain()) && getCurrentSysSwitch());
    }

    @Override
    public Boolean process(PolicyMode input) {
        final Map<String, String> config = getConfig();
        try {
            // An assert runs only when assertions are enabled. Without them, a null mode surfaces
            // as an exception from getMain, which the catch below logs.
            assert config != null;
            assert getCurrentMode() != null;
            if(timeStamp == null){
                timeStamp=System.currentTimeMillis();
            }
            if(isAllDeviceClose()){
                // 5 × 60 × 1000 = 300000 ms. The comparison is strict, so a streak of exactly
                // 300000 ms does not trigger yet.
                final int OFFSET = 5*60*1000;
                if((System.currentTimeMillis()-timeStamp)>OFFSET){
                    // The switch, scene, mode and stop event are all set on the event bus before
                    // the state snapshot is read and posted.
                    ReallinksEventBus.setSystemSwitch(false);
                    ReallinksEventBus.setScene(SceneType.AUTO);
                    ReallinksEventBus.setModeType(null);
                    ReallinksEventBus.setEventType(RLEventType.STOP);
                    SystemState systemState = ReallinksEventBus.getSystemState();
                    // In the message, a null mode is reported as the refrigeration main mode and a
                    // SLEEP scene is reported as AUTO.
                    SystemStateMessage smessage = new SystemStateMessage().setSSMessageId("")
                            .setSSTimestamp(String.valueOf(System.currentTimeMillis())).setSystemSwitch(systemState.getSystemSwitch())
                            .setMode(systemState.getMode() == null ? ModeType.REFRIGERATION.getMain() : systemState.getMode().toStr())
                            .setScene((systemState.getScene().equal(SceneType.SLEEP) ? SceneType.AUTO.getName() : systemState.getScene().getName()))
                            .setFanSpeed(systemState.getFanSpeed());
                    EventBusUtil.post(smessage);
                    // Records the shutdown in temp/tempconfig.properties under the event bus path:
                    // sclose=true, and closeSysAt as epoch milliseconds.
                    CommonUtils.setProperty((ReallinksEventBus.getPath() +"temp/tempconfig.properties"),"sclose","true");
                    CommonUtils.setProperty((ReallinksEventBus.getPath() +"temp/tempconfig.properties"),"closeSysAt",String.valueOf(System.currentTimeMillis()));
                    // The streak is reset and the device loop is skipped for this call. This is
                    // the only path that returns false.
                    timeStamp =null;
                    return false;
                }
            }else{
                timeStamp =null;
            }
            final HMIController hmiController = (HMIController) getHMIController();
            // Only devices that are not ALONE, whose switch is not explicitly off, and that have
            // both temperature and tempSet are controlled. A missing or null switch counts as on.
            // Any value whose text is not "true" (ignoring case) counts as off.
            hmiController.getDevices().values().stream().filter(d -> {
                AtomicBoolean state = new AtomicBoolean(true);
                d.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata -> {
                    if (propertyMetadata.getValue() != null) {
                        if (!Boolean.parseBoolean(String.valueOf(propertyMetadata.getValue()))) {
                            state.set(false);
                        }
                    }
                });
                return d.getState() != DeviceState.ALONE &&
                        (state.get() &&
                                d.getPropertyMetadataWithId("temperature").isPresent() &&
                                d.getPropertyMetadataWithId("tempSet").isPresent());
            }).forEach(device -> {
                Float temperature;
                Float tempSet;
                float dev;
                //制冷/制热设备类型
                final Object coEquipType = device.getExpand("coEquipType").get();
                final Object heEquipType = device.getExpand("heEquipType").get();
                if (getCurrentMode().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                    // This is the half-width of the band: 0.5 degrees for radiant equipment, 1.0
                    // otherwise. Example: cooling a radiant device with tempSet 26 switches it on
                    // at 26.5 or above and off at 25.5 or below. Anywhere in between, the state is
                    // left unchanged.
                    dev = coEquipType.equals("radiant") ? 0.5f : 1.0f;
                    //表冷器：如果防露温度传感器测得的露点温度+设定的冷凝保护阈值 >=以上进入待机；
                    if (coEquipType.equals("radiant")) {
                        try {
                            // Runs before the band check, so a dew-point trip on this device
                            // already blocks the band below. Errors are logged here and do not
                            // stop the loop.
                            proDewp(device);
                        } catch (Exception e) {
                            LOG.error("HMIPolicy process proDewp exception->", e);
                        }
                    }
                } else {
                    dev = heEquipType.equals("radiant") ? 0.5f : 1.0f;
                    // The dew-point lock guards cooling only, so it is released outside it.
                    coEquipLock = false;
                }
                // The lock is one field shared by all devices. While it is set in cooling, no
                // device is switched by the band.
                if (!coEquipLock) {
                    //温度
                    Optional<PropertyMetadata> tempPro = device.getPropertyMetadataWithId("temperature");
                    //目标温度
                    Optional<PropertyMetadata> setTempPro = device.getPropertyMetadataWithId("tempSet");
                    // A null reading skips only this device. The others in the stream are still
                    // processed.
                    if (tempPro.get().getValue() == null) {
                        return;
                    }
                    temperature = tempPro.get().toFloatValue();
                    tempSet = setTempPro.get().toFloatValue();
                    //温度大于等于目标温度+0.5或1
                    if (temperature >= (tempSet + dev)) {
                        //制冷
                        if (getCurrentMode().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            hmiController.setCoEquipStat(device, true);
                        } else {//制热模式下 进入待机
                            // In heating the meaning flips: warm enough puts heating in standby,
                            // and too cold switches it on.
                            hmiController.setHeEquipStat(device, false);
                        }
                    } else if (temperature <= (tempSet - dev)) {
                        //制冷
                        if (getCurrentMode().getMain().equals(ModeType.REFRIGERATION.getMain())) {
                            hmiController.setCoEquipStat(device, false);
                        } else {//制热模式下 进入供热
                            hmiController.setHeEquipStat(device, true);
                        }
                    }
                }
            });
        } catch (Exception e) {
            LOG.error("HMIPolicy process exception->", e);
        }
        // Exceptions are logged and the method still returns true, so a failed pass returns the
        // same result as a normal one.
        return true;
    }

    /**
     * Returns true when no device reports switch true. Devices with no switch property or a null
     * value count as closed, and an empty device map also gives true.
     */
    private boolean isAllDeviceClose() {
        AtomicBoolean status = new AtomicBoolean(true);
        getHMIController().getDevices().values().forEach(device -> {
            device.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata -> {
                if (propertyMetadata.getValue() != null) {
                    if ((Boolean) propertyMetadata.getValue()) {
                        status.set(false);
                    }
                }
            });
        });
        return status.get();
    }

    //处理表冷器防露阈值
    private void proDewp(Device device) {
        //制冷温度防结露防止表冷器阈值度
        Float msCoDewPPrtctThre = 1.0f;
        //制冷防结露阈值解除范围
        Float msCoDewPRlsThre = 0.5f;
        final AtomicReference<Object> temp = new AtomicReference<>();
        // bind is read as a String, and an empty one is treated as absent.
        final String bindId = (device.getExpand("bind").isPresent() ?
                Strings.emptyToNull((String) device.getExpand("bind").get()) : null);
        // The first supply temperature found is used. The device's own boardTemp comes first.
        // Otherwise, with a bind, the hex controller's default is used, or the energy controller's
        // if the hex controller has no devices. Without a bind, the energy controller's default is
        // tried, then the hex controller's.
        Optional<PropertyMetadata> metadata = device.getPropertyMetadataWithId("boardTemp");
        if (metadata.isPresent()) {
            temp.set(metadata.get().getValue());
        } else {
            if (bindId != null) {
                assert getHexController() != null;
                if (getHexController().getDevices().isEmpty()) {
                    assert getEnergyController() != null;
                    PropertyMetadata suTempMetadata = ((EnergyController) getEnergyController()).getDefaultSuTemp();
                    if (suTempMetadata != null) {
                        temp.set(suTempMetadata.getValue());
                    }
                } else {
                    PropertyMetadata suTempMetadata = ((HexController) getHexController()).getDefaultSuTemp();
                    if (suTempMetadata != null) {
                        temp.set(suTempMetadata.getValue());
                    }
                }
            } else {
                assert getEnergyController() != null;
                PropertyMetadata suTempMetadata = ((EnergyController) getEnergyController()).getDefaultSuTemp();
                if (suTempMetadata != null) {
                    temp.set(suTempMetadata.getValue());
                } else {
                    assert getHexController() != null;
                    suTempMetadata = ((HexController) getHexController()).getDefaultSuTemp();
                    if (suTempMetadata != null) {
                        temp.set(suTempMetadata.getValue());
                    }
                }
            }
        }
        Optional<PropertyMetadata> dewpPro = device.getPropertyMetadataWithId("dewPoint");
        // Without both a temperature and a dew point, the lock keeps its previous value.
        if (temp.get() != null && dewpPro.isPresent()) {
            // With a supply temperature of 18, a dew point above 17 sets the lock and switches
            // this device's cooling off. Below 16.5 the lock clears. From 16.5 to 17 the previous
            // state is kept.
            if (((Float) dewpPro.get().getValue()) > ((Float) temp.get() - msCoDewPPrtctThre)) {
                coEquipLock = true;
                ((HMIController)getHMIController()).setCoEquipStat(device, false);
            } else if (((Float) dewpPro.get().getValue()) < ((Float) temp.get() - msCoDewPPrtctThre - msCoDewPRlsThre)) {
                coEquipLock = false;
            }

        }
    }

}
