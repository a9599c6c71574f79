/*
 * Runs the spray rule for SPRAY policies: on each process call, spray devices from the spray
 * controller are grouped by the host id in their "bind" expand, or under "default" when unbound or
 * the host is empty. Each group keeps a SprayTask in tasks across calls. That group key is looked
 * up as a device in the energy controller, and the host's outsideTemp reading drives the task
 * through STOP, SPRAYING and PAUSE. controlSprayDevice then writes the spraySwitch property on the
 * group's spray devices. The group map is rebuilt every call, while task timings persist until the
 * system switch goes off.
 */
package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.hvac.business.EnergyController;
import com.jalnedex.edgehvac.hvac.business.SprayController;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SprayPolicy extends Policy {
    private final static Logger LOG = LoggerFactory.getLogger(SprayPolicy.class);

    /**
     * Rebuilt from scratch on every process call; the key is a host id or "default", and the value
     * is the devices bound to it.
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();
    /**
     * Survives between calls so that spray and pause timers carry over; entries are removed only
     * by the clear when the system switch is off.
     */
    private final HashMap<String, SprayTask> tasks = new HashMap<>();

    @Data
    public static class SprayTask {
        /**
         * A new task starts in STOP, so the first reading of 42 or more starts spraying.
         */
        private StateType stateType = StateType.STOP;
        // 喷淋时间
        private Long sprayingTime;
        // 暂停时间
        private Long pauseTime;

        public enum StateType {
            SPRAYING, PAUSE, STOP
        }
    }

    @Override
    public boolean matches(PolicyMode input) {
        return input.getType().equals(PolicyType.SPRAY);
    }

    @Override
    public Object process(PolicyMode input) {
        Map<String, String> config = getConfig();
        // Clearing first means devices no longer reported by the spray controller drop out of
        // their groups.
        group.clear();
        try {
            SprayController sprayController = (SprayController) getSprayController();
            EnergyController energyController = (EnergyController) getEnergyController();

            // With the system off, every task is dropped so that the next start begins in STOP; no
            // off command is sent to the devices on this path.
            if (!getCurrentSysSwitch()) {
                tasks.clear();
                return true;
            }
            if(sprayController.getDevices().isEmpty()) {
                return true;
            }

            assert config != null;

            assert getCurrentMode() != null;

            // 如果未绑定，那么分配为 default， 若已经绑定，那么按照不同的 host 进行分开

            for (Device device : sprayController.getDevices().values()) {

                var bind = device.getExpand("bind");

                // 未绑定
                if(!bind.isPresent()) {
                    ArrayList<Device> devices = group.get("default");
                    if(devices != null) {
                        devices.add(device);
                    }else {
                        var tempDevices = new ArrayList<Device>();
                        tempDevices.add(device);
                        group.put("default", tempDevices);
                    }
                    if(tasks.get("default") == null) {
                        tasks.put("default", new SprayTask());
                    }
                    continue;
                }

                // The bind expand is read as a map, as parsed JSON would give; a missing host
                // falls back to "" and joins "default".
                LinkedHashMap bindL = (LinkedHashMap)device.getExpand("bind").get();
                String host = bindL.get("host") != null ? bindL.get("host").toString() : "";
                if(host.isEmpty()) {
                    ArrayList<Device> devices = group.get("default");
                    if(devices != null) {
                        devices.add(device);
                    }else {
                        var tempDevices = new ArrayList<Device>();
                        tempDevices.add(device);
                        group.put("default", tempDevices);
                        if(tasks.get("default") == null) {
                            tasks.put("default", new SprayTask());
                        }
                    }
                    continue;
                }

                ArrayList<Device> devices = group.get(host);
                if(devices != null) {
                    devices.add(device);
                }else {
                    var tempDevices = new ArrayList<Device>();
                    tempDevices.add(device);
                    group.put(host, tempDevices);
                    if(tasks.get(host) == null) {
                        tasks.put(host, new SprayTask());
                    }
                }

            }

            for (Map.Entry<String, ArrayList<Device>> entry : group.entrySet()) {
                ArrayList<Device> devices = entry.getValue();
                String hostId = entry.getKey();

                // The group key must also be a device id in the energy controller, so the
                // "default" group is acted on only if such a device exists.
                Device hostDevice = energyController.getDevices().get(hostId);
                SprayTask sprayTask = tasks.get(entry.getKey());

                // Groups with no matching host device are skipped and keep their task state
                // unchanged.
                if(hostDevice == null) {
                    continue;
                }

                // 喷淋最长30秒后暂停15秒；室外温度达到42开始喷淋，低于40停止
                hostDevice.getPropertyMetadataWithId("outsideTemp").ifPresent((propertyMetadata) -> {
                    if (propertyMetadata.getValue() != null) {
                        // The value goes through its string form into BigDecimal; a non-numeric
                        // value throws, which is caught below and abandons the remaining groups
                        // for this call.
                        double outsideTempValue =  new BigDecimal(String.valueOf(propertyMetadata.getValue())).doubleValue();
                        switch (sprayTask.stateType) {
                            case SPRAYING:
                                // The 30 s limit is checked before temperature, so spraying pauses
                                // even at 45 degrees: for example, sprayingTime 1000 and now 31001
                                // gives 30001 > 30000, so the task pauses.
                                if(System.currentTimeMillis() - sprayTask.sprayingTime > 30000) {
                                    sprayTask.sprayingTime = null;
                                    sprayTask.stateType = SprayTask.StateType.PAUSE;
                                    sprayTask.pauseTime = System.currentTimeMillis();
                                    controlSprayDevice(devices, false);
                                }else if(outsideTempValue >= 42) {
                                    controlSprayDevice(devices, true);
                                }else if(outsideTempValue < 40) {
                                    sprayTask.sprayingTime = null;
                                    sprayTask.pauseTime = null;
                                    sprayTask.stateType = SprayTask.StateType.STOP;
                                    controlSprayDevice(devices, false);
                                }
                                break;
                            case STOP:
                                // 根据室外温度控制状态
                                if (outsideTempValue >= 42) {
                                    sprayTask.stateType = SprayTask.StateType.SPRAYING;
                                    sprayTask.sprayingTime = System.currentTimeMillis();
                                    controlSprayDevice(devices, true);
                                }else {
                                    controlSprayDevice(devices, false);
                                }
                                break;
                            case PAUSE:
                                // Once 15 s have passed, spraying resumes without a temperature
                                // check; if it is then below 40, the next SPRAYING call stops it.
                                if(System.currentTimeMillis() - sprayTask.pauseTime > 15000) {
                                    sprayTask.pauseTime = null;
                                    sprayTask.stateType = SprayTask.StateType.SPRAYING;
                                    sprayTask.sprayingTime = System.currentTimeMillis();
                                    controlSprayDevice(devices, true);
                                }else {
                                    // A drop below 40 during the pause ends the cycle, and so the
                                    // 15 s resume never happens.
                                    if(outsideTempValue < 40) {
                                        sprayTask.sprayingTime = null;
                                        sprayTask.pauseTime = null;
                                        sprayTask.stateType = SprayTask.StateType.STOP;
                                    }
                                    controlSprayDevice(devices, false);
                                }
                                break;
                        }

                    }
                });

            }
        } catch (Exception e) {
            // Any failure is logged, and the method still returns true.
            LOG.error("sprayPolicy process exception->", e);
        }

        return true;
    }

    /**
     * Sends state to the spraySwitch property of each eligible device in the list.
     */
    private void controlSprayDevice(ArrayList<Device> devices, Boolean state) {
        SprayController sprayController = (SprayController) getSprayController();
        devices.forEach((device) -> {
            // Devices in the ALONE state are left untouched.
            if(device.getState() == DeviceState.ALONE) {
                return;
            }

            if(!device.getExpand("deviceType").isPresent()) {
                return;
            }

            if(!device.getExpand("bind").isPresent()) {
                return;
            }

            // Matches deviceType by a case-insensitive "spray" substring; other device types in
            // the group are ignored.
            if(((String) device.getExpand("deviceType").get()).toLowerCase().contains("spray")) {
                LinkedHashMap bindL = (LinkedHashMap)device.getExpand("bind").get();
                // A missing relevancy list means nothing is written; each entry whose funcType is
                // spraySwitch gets its own sPropertyId set.
                ArrayList relevancys = bindL.get("relevancy") != null ? (ArrayList)bindL.get("relevancy") : new ArrayList<>();
                for(Object relevancy: relevancys) {
                    LinkedHashMap lRelevancy = (LinkedHashMap) relevancy;
                    String funcType = lRelevancy.get("funcType") != null ? lRelevancy.get("funcType").toString() : "";
                    String sPropertyId = lRelevancy.get("sPropertyId") != null ? lRelevancy.get("sPropertyId").toString() : "";
                    if (Objects.equals(funcType, "spraySwitch")) {
                        sprayController.setSprayProperty(device, sPropertyId, state);
                    }
                }
            }

        });
    }
}
