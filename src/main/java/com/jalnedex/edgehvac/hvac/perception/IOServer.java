package com.jalnedex.edgehvac.hvac.perception;

import com.jalnedex.edgehvac.core.device.Device;

import java.util.List;

/**
 * Task module that groups devices. The add methods return the server, so calls can be chained.
 */
public interface IOServer {

    /**
     * 任务模块添加设备
     * @param device 设备
     * @return 任务线程对象
     */
    IOServer addDevice(Device device);

    /**
     * 任务模块移除设备
     * @param deviceId 设备ID
     */
    void removeDevice(String deviceId);

    /**
     * 添加多个设备
     * @param devices 设备集合
     * @return 任务线程对象
     */
    IOServer addDevices(List<Device> devices);
}
