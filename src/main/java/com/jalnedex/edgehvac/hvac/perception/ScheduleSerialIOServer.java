/*
 * Serial counterpart of the network server: it groups devices whose protocol is the Modbus RTU
 * type by serial port id and channel, opening one task per pair. Commands delivered on the event
 * bus are sent to the task for the same pair. Devices and commands that use any other protocol are
 * ignored. Tasks share one five-thread scheduled pool and stay in a concurrent map until
 * removeCommport stops them.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.CommonCommand;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.Protocol;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduleSerialIOServer implements IOServer {

    /**
     * Volatile so the double-checked getInstance publishes only a fully constructed server.
     */
    private static volatile ScheduleSerialIOServer instance = null;

    public static ScheduleSerialIOServer getInstance() {
        if (null == instance) {
            synchronized (ScheduleSerialIOServer.class) {
                if (null == instance) {
                    instance = new ScheduleSerialIOServer();
                }
            }
        }
        return instance;
    }

    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(5);
    private final Map<String,ExecuteIOTask> taskMap = new ConcurrentHashMap<>();

    private ScheduleSerialIOServer() { }

    @Override
    public ScheduleSerialIOServer addDevice(Device device) {
        if(null == device) {
            return this;
        }
        device.getProtocol().ifPresent(protocol -> {
            if (protocol instanceof ModbusRtuProtocol) {
                String commPortId = (String)protocol.getExpands().get("commPortId");
                Integer channel = (Integer)protocol.getExpands().get("channel");
                // The key is the port id followed by the channel; for example, "COM3" and 1 give
                // "COM31". addCommand, addCommport and removeCommport all build it the same way,
                // so they agree on which task is meant.
                ExecuteIOTask task = taskMap.get(commPortId + channel);
                if (task != null) {
                    task.addDevice(device);
                } else {
                    // Creates the task and then calls itself; the second pass finds the task and
                    // adds the device exactly once.
                    addCommport(commPortId,channel);
                    addDevice(device);
                }
            }
        });
        return this;
    }

    @Override
    public void removeDevice(String deviceId) {
        if(null == deviceId){
            return;
        }
        // Scans every task because devices are not indexed by id; the device is removed from each
        // task that holds it, and emptied tasks stay open.
        taskMap.values()
                .stream()
                .filter(serialIOTask -> {
                    return serialIOTask.getDevices().get(deviceId) != null;
                })
                .forEach(serialIOTask -> serialIOTask.removeDevice(deviceId));
    }

    @Override
    public ScheduleSerialIOServer addDevices(List<Device> devices) {
        if(null == devices){
            return this;
        }
        devices.forEach(this::addDevice);
        return this;
    }

    /**
     * Commands with a non-RTU protocol, or with no task for their port and channel, fall through
     * and are dropped silently.
     */
    @Subscribe
    public ScheduleSerialIOServer addCommand(CommonCommand command) {
        Protocol protocol = command.getProtocol();
        if (protocol instanceof ModbusRtuProtocol) {
            ModbusRtuProtocol rtuProtocol = (ModbusRtuProtocol) protocol;
            String commportId = (String) rtuProtocol.getExpands().get("commPortId");
            Integer channel = (Integer) rtuProtocol.getExpands().get("channel");
            ExecuteIOTask task = taskMap.get(commportId + channel);
            if (task != null) {
                task.addCommand(command);
            }
        }
        return this;
    }

    private void addCommport(String commportid,Integer channel) {
        // computeIfAbsent guarantees at most one task per key, which is opened on the shared pool.
        taskMap.computeIfAbsent(commportid+channel, key -> new SerialIOTask().setService(service).setMark(key).open());
    }

    /**
     * Stops the task and then removes it from the map; a later addDevice for the same port and
     * channel opens a new task.
     */
    public ScheduleSerialIOServer removeCommport(String commportid,Integer channel){
        ExecuteIOTask task = taskMap.get(commportid+channel);
        if (task != null) {
            task.stop();
            taskMap.remove(commportid+channel);
        }
        return this;
    }
}
