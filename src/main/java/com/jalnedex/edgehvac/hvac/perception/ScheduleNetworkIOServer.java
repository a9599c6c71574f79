/*
 * Groups devices that speak network protocols into long-lived I/O tasks, with one task per
 * connection key built from each protocol's expand values. addDevice works out the key, opens a
 * task the first time that key is seen, and then registers the device with it. addCommand is an
 * event-bus subscriber: it rebuilds the same key from the command's protocol and passes the
 * command to the matching task. Every task shares one scheduled thread pool and stays in a
 * concurrent map until removeTask stops it.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.CommonCommand;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.Protocol;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduleNetworkIOServer implements IOServer {

    /**
     * Volatile so that the double-checked getInstance never gives another thread a reference to a
     * half-constructed server.
     */
    private static volatile ScheduleNetworkIOServer instance = null;

    public static ScheduleNetworkIOServer getInstance() {
        if (null == instance) {
            synchronized (ScheduleNetworkIOServer.class) {
                if (null == instance) {
                    instance = new ScheduleNetworkIOServer();
                }
            }
        }
        return instance;
    }

    /**
     * Five-thread scheduled pool handed to every task this server opens, so tasks share these
     * threads instead of each owning one.
     */
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(5);
    /**
     * Maps a connection key to its task; a concurrent map lets computeIfAbsent in addTask create
     * at most one task per key.
     */
    private final Map<String, ExecuteIOTask> taskMap = new ConcurrentHashMap<>();

    private ScheduleNetworkIOServer() { }

    @Override
    public ScheduleNetworkIOServer addDevice(Device device) {
        if(null == device) {
            return this;
        }
        device.getProtocol().ifPresent(protocol -> {
            // The key joins the expand values as strings; for example, host "plc" with port 502
            // gives "plc502". addCommand must build the identical string, or commands will not
            // reach this task.
            String mark = null;
			if (protocol instanceof ModbusTcpProtocol) {
                String host = (String) protocol.getExpands().get("host");
                Integer port = (Integer) protocol.getExpands().get("port");
                mark = host + port;
            }

            if(protocol instanceof TuyaHttpProtocol){
                String clientId = (String) protocol.getExpands().get("clientId");
                String secret = (String) protocol.getExpands().get("secret");
                mark = clientId + secret;
            }

            if(protocol instanceof TeslaHttpProtocol){
				String token = (String) protocol.getExpands().get("token");
				String carId = (String) protocol.getExpands().get("carId");
				mark = token + carId;
			}

            if(protocol instanceof MIPYUdpProtocol){
                String ip = (String) protocol.getExpands().get("ip");
                mark = ip;
            }

			// If no task exists yet, one is created and the method calls itself; the second pass
			// finds the new task and adds the device there, so the device is registered once.
			ExecuteIOTask task = taskMap.get(mark);
            if (task != null) {
                task.addDevice(device);
            } else {
                addTask(mark);
                addDevice(device);
            }
        });
        return this;
    }

    @Override
    public void removeDevice(String deviceId) {
        if(null == deviceId) {
            return;
        }
        // Devices are not indexed by id here, so every task is scanned; a device held by several
        // tasks is removed from each of them. A task left empty stays open.
        taskMap.values()
                .stream()
                .filter(executeIOTask -> {
                    return executeIOTask.getDevices().get(deviceId) != null;
                })
                .forEach(executeIOTask -> executeIOTask.removeDevice(deviceId));
    }

    @Override
    public ScheduleNetworkIOServer addDevices(List<Device> devices) {
        if(null == devices) {
            return this;
        }
        devices.forEach(this::addDevice);
        return this;
    }

    /**
     * Event-bus handler that rebuilds the key the same way addDevice does for each protocol type;
     * a command whose key has no task is dropped without any error.
     */
    @Subscribe
    public ScheduleNetworkIOServer addCommand(CommonCommand command) {
        Protocol protocol = command.getProtocol();
		if (protocol instanceof ModbusTcpProtocol) {
            ModbusTcpProtocol tcpProtocol = (ModbusTcpProtocol) protocol;
            String host = (String) tcpProtocol.getExpands().get("host");
            Integer port = (Integer) tcpProtocol.getExpands().get("port");
            ExecuteIOTask task = taskMap.get(host + port);
            if (task != null) {
                task.addCommand(command);
            }
        }

        if(protocol instanceof TuyaHttpProtocol){
            TuyaHttpProtocol tuyaProtocol = (TuyaHttpProtocol) protocol;
            String clientId = (String) tuyaProtocol.getExpands().get("clientId");
            String secret = (String) tuyaProtocol.getExpands().get("secret");
            ExecuteIOTask task = taskMap.get(clientId + secret);
            if (task != null) {
                task.addCommand(command);
            }
        }

        if(protocol instanceof TeslaHttpProtocol){
			TeslaHttpProtocol teslaProtocol = (TeslaHttpProtocol) protocol;
			String token = (String) teslaProtocol.getExpands().get("token");
			String carId = (String) teslaProtocol.getExpands().get("carId");
			ExecuteIOTask task = taskMap.get(token + carId);
			if (task != null) {
				task.addCommand(command);
			}
		}

        if(protocol instanceof MIPYUdpProtocol){
            MIPYUdpProtocol miProtocol = (MIPYUdpProtocol) protocol;
            String ip = (String) miProtocol.getExpands().get("ip");
            ExecuteIOTask task = taskMap.get(ip);
            if (task != null) {
                task.addCommand(command);
            }
        }
        return this;
    }

    private void addTask(String mark) {
        // computeIfAbsent stops two concurrent callers from opening two tasks for one key; each
        // new task is a SerialIOTask given the shared pool and its key before open() runs.
        taskMap.computeIfAbsent(mark, key -> new SerialIOTask().setService(service).setMark(key).open());
    }

    /**
     * Stops the task before dropping it from the map; a later addDevice with the same key opens a
     * fresh task.
     */
    public ScheduleNetworkIOServer removeTask(String mark){
        ExecuteIOTask task = taskMap.get(mark);
        if (task != null) {
            task.stop();
            taskMap.remove(mark);
        }
        return this;
    }
}
