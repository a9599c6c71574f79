/*
 * Sets the water flow rate of heat-exchanger devices with one PID loop per group, steering each
 * group's supply water temperature toward a configured target. On every call, process rebuilds the
 * groups from each device's bind host and reads the target and flow limits from config. For each
 * eligible group it then feeds the target and the measured supply temperature to that group's PID,
 * and writes the limited result to every device in the group. PID instances persist in algoGroup
 * across calls; getAlgo replaces them when the main mode changes.
 */
package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.hvac.business.HexController;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.PIDAlgo;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HexPolicy extends Policy {


    private static final Logger LOG = LoggerFactory.getLogger(HexPolicy.class);

    /**
     * Maps host to devices and is rebuilt at the start of each process call. Devices with no bind
     * or an empty host share the key "default".
     */
    private final HashMap<String, ArrayList<Device>> group = new HashMap<>();

    /**
     * Maps a group key to its PID, kept across calls so the same instance is reused from one pass
     * to the next. Entries are replaced but never removed.
     */
    private final HashMap<String, PIDAlgo> algoGroup = new HashMap<>();

    @Override
    public boolean matches(final PolicyMode input) {
        // Unlike the HMI rule, this rule does not check the system switch.
        return ((input.getType().equals(PolicyType.HEX)) && getCurrentMode()!=null) &&
                (!getCurrentMode().getMain().equals(ModeType.VENTILATE.getMain()));
    }

    @Override
    public Boolean process(PolicyMode input) {
        final Map<String, String> config = getConfig();
        group.clear();
        final String prefix = "Hex";
        try {
            assert config != null;
            assert getCurrentMode()!=null;
            int suTemp;
            ObjectMapper mapper = new ObjectMapper();
            HexController hexController = (HexController) getHexController();

            // Example: devices bound to host a, host a and no host give {a: [d1, d2], default:
            // [d3]}. bind is cast to LinkedHashMap, so a bind of any other type throws, and the
            // catch ends the whole pass.
            for(Device device: hexController.getDevices().values()){
                if(!device.getExpand("bind").isPresent()){
                    ArrayList<Device> groupDevices = group.get("default");
                    if(groupDevices!=null){
                        groupDevices.add(device);
                        continue;
                    }
                    ArrayList<Device> tempDevices = new ArrayList<>();
                    tempDevices.add(device);
                    group.put("default", tempDevices);
                    continue;
                }
                LinkedHashMap bindL = (LinkedHashMap)device.getExpand("bind").get();
                String host = (bindL.get("host")!=null?bindL.get("host").toString():"");
                if(host.isEmpty()){
                    ArrayList<Device> groupDevices = group.get("default");
                    if(groupDevices!=null){
                        groupDevices.add(device);
                        continue;
                    }
                    ArrayList<Device> tempDevices = new ArrayList<>();
                    tempDevices.add(device);
                    group.put("default", tempDevices);
                    continue;
                }
                ArrayList<Device> groupDevices = group.get(host);
                if(groupDevices!=null){
                    groupDevices.add(device);
                    continue;
                }
                ArrayList<Device> tempDevices = new ArrayList<>();
                tempDevices.add(device);
                group.put(host, tempDevices);

            }

            // suTempHex is JSON holding dehumidity, heating and refrigeration targets, read as
            // integers. The dehumidity adjunct takes precedence, and any mode other than heating
            // uses the refrigeration target. Each of the four limits below must be an integer
            // string; a missing or non-numeric one throws, and then no group is adjusted in this
            // call.
            if(getCurrentMode().getAdjuncts().contains("dehumidity")) {
                suTemp = mapper.readTree(config.get("suTemp" + prefix)).get("dehumidity").asInt();
            }else if(getCurrentMode().equal(ModeType.HEATING)){
                suTemp = mapper.readTree(config.get("suTemp" + prefix)).get("heating").asInt();
            }else{
                suTemp = mapper.readTree(config.get("suTemp" + prefix)).get("refrigeration").asInt();
            }
            //冷源制冷供水温度下限
            int coSuLowLimit = Integer.parseInt(config.get("coSuLowLimit"));
            //热源制热供水温度上限
            int heSuHighLimit = Integer.parseInt(config.get("heSuHighLimit"));
            //换热器水流量低限
            int hexwwwLLimit = Integer.parseInt(config.get("hexwwwLLimit"));
            //换热器水流量高限
            int hexwwwHLimit = Integer.parseInt(config.get("hexwwwHLimit"));
            for (Map.Entry<String, ArrayList<Device>> entry : group.entrySet()) {
                ArrayList<Device> devices = entry.getValue();
                // state stays true only if no device in the group is ALONE and none has switch or
                // pumpSetRate explicitly not "true". tempState records whether any supply
                // temperature was read at all.
                AtomicBoolean state = new AtomicBoolean(true);
                AtomicBoolean tempState = new AtomicBoolean(false);
                // Keeps the last reading found. A relevancy entry with funcType suTemp is read
                // first, then the device's own suTemp overrides it, and later devices override
                // earlier ones.
                AtomicDouble cTemp = new AtomicDouble(-1);
                devices.forEach(device -> {
                    if (device.getState() == DeviceState.ALONE) {
                        state.set(false);
                        // One ALONE device disables the whole group and contributes no
                        // temperature.
                        return;
                    }
                    device.getPropertyMetadataWithId("switch").ifPresent(propertyMetadata -> {
                        if (propertyMetadata.getValue() != null) {
                            if (!Boolean.parseBoolean(String.valueOf(propertyMetadata.getValue()))) {
                                state.set(false);
                            }
                        }
                    });
                    device.getPropertyMetadataWithId("pumpSetRate").ifPresent(propertyMetadata -> {
                        if (propertyMetadata.getValue() != null) {
                            if (!Boolean.parseBoolean(String.valueOf(propertyMetadata.getValue()))) {
                                state.set(false);
                            }
                        }
                    });
                    if(device.getExpand("bind").isPresent()){
                        LinkedHashMap bindL = (LinkedHashMap)device.getExpand("bind").get();
                        ArrayList relevancys = (bindL.get("relevancy")!=null?(ArrayList)bindL.get("relevancy"):new ArrayList());
                        for(Object relevancy:relevancys){
                            LinkedHashMap lRelevancy = (LinkedHashMap)relevancy;
                            String funcType = (lRelevancy.get("funcType")!=null?lRelevancy.get("funcType").toString():"");
                            String sPropertyId = (lRelevancy.get("sPropertyId")!=null?lRelevancy.get("sPropertyId").toString():"");
                            if(Objects.equals(funcType, "suTemp")){
                                device.getPropertyMetadataWithId(sPropertyId).ifPresent(propertyMetadata -> {
                                    if (propertyMetadata.getValue() != null) {
                                        tempState.set(true);
                                        cTemp.set(new BigDecimal(String.valueOf(propertyMetadata.getValue())).doubleValue());
                                    }
                                });
                            }
                        }
                    }

                    device.getPropertyMetadataWithId("suTemp").ifPresent(propertyMetadata -> {
                        if (propertyMetadata.getValue() != null) {
                            tempState.set(true);
                            cTemp.set(new BigDecimal(String.valueOf(propertyMetadata.getValue())).doubleValue());
                        }
                    });
                });
                if (state.get() && tempState.get()) {
                    // The PID gets the integer target and the measured temperature. Its max and
                    // min come from the flow limits only when the instance is first created.
                    int value = getAlgo(hexwwwHLimit, hexwwwLLimit, getCurrentMode().getMain(), entry.getKey()).execute(suTemp, cTemp.get()).intValue();
                    if(getCurrentMode().getMain().equals(ModeType.REFRIGERATION.getMain())){
                        // Once supply passes its limit (cooling at or below coSuLowLimit, heating
                        // at or above heSuHighLimit), the value is zeroed before the clamp.
                        value = (cTemp.get() <= coSuLowLimit) ? 0 : value;
                    }else{
                        value = (cTemp.get() >= heSuHighLimit) ? 0 : value;
                    }
                    // Clamping follows the zeroing, so the result is 0, and the switch is sent
                    // false, only when hexwwwLLimit is 0 or below. With limits 20 and 100, a
                    // zeroed value becomes 20.
                    value = Math.max(value, hexwwwLLimit);
                    value = Math.min(value, hexwwwHLimit);
                    final int finalValue = value;
                    devices.forEach(device -> {
                        // Each command is sent only to devices that expose the matching property.
                        device.getPropertyMetadataWithId("wwwSetRate").ifPresent(propertyMetadata ->
                                hexController.setWwwSetRate(device, finalValue));
                        device.getPropertyMetadataWithId("wwwSetRateSwitch").ifPresent(propertyMetadata ->
                                hexController.setWwwSetRateSwitch(device, (finalValue != 0)));
                    });
                }
            }
        } catch (Exception e) {
            LOG.error("HexPolicy process exception->", e);
        }
        return true;
    }

    /**
     * Returns the group's cached PID unless its condition differs from the current main mode. In
     * that case a new PID is built with the given limits and stored, so switching between heating
     * and cooling restarts every group's PID. process passes the current main mode as condition.
     */
    private PIDAlgo getAlgo(double max,double min,String condition,String groupKey) {
        PIDAlgo algo = algoGroup.get(groupKey);
        if (algo != null) {
            assert getCurrentMode() != null;
            if (!algo.getCondition().equals(getCurrentMode().getMain())) {
                algo = null;
            }
        }
        if (algo == null) {
            synchronized (PIDAlgo.class) {
                    algo = new PIDAlgo();
                    algo.setMax(max);
                    algo.setMin(min);
                    algo.setCondition(condition);
                    algoGroup.put(groupKey, algo);
            }
        }
        return algo;
    }

}
