/*
 * Runs the edge HVAC system as a staged state machine (init, start, running, stop), advanced by
 * one scheduled thread every 5 s, and also serves as the MQTT callback that feeds cloud messages
 * back into that machine. Init reads the domain from baseconfig.json, fetches MQTT credentials
 * over HTTP, connects, then blocks on a shared lock until the device-sync reply handler unzips the
 * product files and notifies it. It then loads configuration, builds devices from model JSON
 * files, creates and registers the controllers, and hands each device to a serial or network IO
 * server. Business messages switch the system on or off by moving the static eventType to START or
 * STOP, so the loop thread and the MQTT thread share all static state.
 */
package com.jalnedex.edgehvac.hvac.business;

import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;
import com.jalnedex.edgehvac.core.server.download.FileDownload;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.MqttCallback;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.core.utils.MacUtils;
import com.jalnedex.edgehvac.hvac.business.debug.DebugManage;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.LeaveHomeScene;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.business.scene.SleepScene;
import com.jalnedex.edgehvac.hvac.business.smartcar.SmartCarManage;
import com.jalnedex.edgehvac.hvac.business.syncset.SyncDeviceProperty;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.BusinessMessage;
import com.jalnedex.edgehvac.hvac.common.message.BusinessMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SyncDevicesMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.MqttConfig;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.computation.rule.RuleEngineManage;
import com.jalnedex.edgehvac.hvac.perception.ScheduleNetworkIOServer;
import com.jalnedex.edgehvac.hvac.perception.ScheduleSerialIOServer;
import com.jalnedex.edgehvac.hvac.perception.UploadDataMQListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static fields hold the whole system state, so every instance made by of() or the constructor
 * reads and writes the same controllers, devices and stage.
 */
public class ReallinksEventBus implements MqttCallback {
    private static final Logger LOG;
    /**
     * The controllers are created once in the INIT_INITCONFIG step and reached from the loop
     * thread and the MQTT thread; volatile makes a newly assigned controller visible to both.
     */
    public static volatile EnergyController energyController;
    public static volatile FreshAirController freshAirController;
    public static volatile HexController hexController;
    public static volatile HMIController hmiController;
    public static volatile SmartHomeController shController;
    public static volatile SmartCarController scController;
    public static volatile SprayController extendController;
    /**
     * Null means no start has happened since the last switch-off; executeStartTask reads it to
     * decide whether to close the controllers before reopening them.
     */
    private volatile static ModeType lastMode = null;
    private static final SystemState systemState;
    /**
     * Starts as an empty RLProductInfo from the static block and is replaced from product.json in
     * the INIT_READCONFIG step.
     */
    private static volatile RLProductInfo product;
    /**
     * MAC address taken in the static block; it forms the MQTT client id, username and edge id,
     * and the edgeNo query of the config request.
     */
    private static String licenseKey;
    /**
     * Null until the INIT_READCONFIG step loads businessconfig.properties; the controllers are
     * built from it.
     */
    private static Map<String, String> config;
    /**
     * Every device built by initDevicesFromJson, keyed by deviceId; it is shared with the MQTT
     * property, debug and smart-car handlers.
     */
    private static final Map<String, Device> devices;
    /**
     * Current stage and sub-step. The scheduled loop advances it, while syncDevice,
     * realBusinessMsg and setEventType can set it from other threads.
     */
    private volatile static RLEventType eventType;
    //定时任务，5s执行一次
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
    /**
     * Project path with a trailing slash; baseconfig.json, the config directory and
     * temp/tempconfig.properties are resolved against it.
     */
    private static final String PATH;
    /**
     * Directory holding businessconfig.properties, product.json, product.zip and the per-model
     * JSON files.
     */
    private final String configPath ;
    /**
     * Monitor shared by the init step that waits for the device-sync reply and syncDevice, which
     * notifies it.
     */
    private final Object lock;
    /**
     * Epoch millis of the last switch-off, or of the last hourly refresh while running; it is
     * persisted as closeSysAt in the temp properties.
     */
    private static Long closeSysAt;
    //物模型下载地址（baseconfig.json 的 modelUrl），未配置时用默认地址
    private static volatile String modelUrl;

    /**
     * Each call builds a new instance, but all state except the scheduler, configPath and lock is
     * static and shared.
     */
    public static ReallinksEventBus of() {
        return new ReallinksEventBus();
    }

    public static RLProductInfo getProductInfo() {
        return product;
    }

    public static String getPath() {
        return PATH;
    }

    /**
     * 设置当前模式：制冷、加热、送风
     * @param type
     */
    public static void setModeType(ModeType type) {
        systemState.setMode(type);
    }

    public static ModeType getModeType() {
        return systemState.getMode();
    }

    /**
     * 获取系统配置参数
     * @return
     */
    public static Map<String, String> getConfig() {
        return config;
    }

    public static SceneType getScene() {
        return systemState.getScene();
    }

    public static void setScene(SceneType scene) {
        systemState.setScene(scene);
    }

    public static void setSystemSwitch(boolean state) {
        systemState.setSystemSwitch(state);
    }

    public static boolean getSystemSwitch() {
        return systemState.getSystemSwitch();
    }

    public static Map<String, Device> getDevices() {
        return devices;
    }

    public static String getLicenseKey() {
        return licenseKey;
    }

    public static String getModelUrl() {
        return modelUrl;
    }

    /**
     * configPath depends on PATH, so the static block must have run first, which class
     * initialization guarantees.
     */
    public ReallinksEventBus() {
        this.configPath = PATH + "config/";
        this.lock = new Object();
    }



    /**
     * open() restores closeSysAt before starting the loop. A stored value that is not a number
     * makes Long.parseLong throw, and then nothing is scheduled.
     */
    public void open() {
        String closeSysAt = CommonUtils.getProperty(getPath() + "temp/tempconfig.properties", "closeSysAt");
        if (closeSysAt != null) {
            ReallinksEventBus.closeSysAt = Long.parseLong(closeSysAt);
        } else {
            // When no value is stored, the current time is used and written back, so later starts
            // read the same value.
            ReallinksEventBus.closeSysAt = System.currentTimeMillis();
            CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "closeSysAt", String.valueOf(ReallinksEventBus.closeSysAt));
        }

        // The first pass runs after 5 s, and each later pass starts 5 s after the previous one
        // ends. Stages are matched by comparing type strings.
        service.scheduleWithFixedDelay(() -> {
            try {
                if (eventType.getType().equals(RLEventType.INIT.getType())) {
                    executeInitTask();//初始化事件
                } else if (eventType.getType().equals(RLEventType.START.getType())) {
                    executeStartTask();//启动事件
                } else if (eventType.getType().equals(RLEventType.RUNNING.getType())) {
                    executeRunningTask();//启动完成事件
                } else if (eventType.getType().equals(RLEventType.STOP.getType())) {
                    executeStopTask();//停止事件
                } else {
                    LOG.error(eventType.getType() + " event not support!");
                }
                // These two calls run on every pass, whatever the stage, including one that logged
                // an unsupported type.
                checkSystemState();//操作下面板，检测面板状态并上报更新到云端
                RuleEngineManage.getInstance().executeGlobalRule();//全局策略（车辆、喷淋），各阶段都执行
            } catch (Exception e) {
                LOG.error("open failure, exception->", e);
                SystemStageMessage message =
                        SystemStageMessage.of("EdgeHVAC",
                                eventType.getType(),
                                eventType.getSubType(),
                                HVACError.UNKNOWN.code,
                                e.toString());
                EventBusUtil.post(message);
            }
        }, 5000, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown lets a running pass finish and schedules no more. Controllers set to null here
     * would make a later stage pass fail until init rebuilds them.
     */
    public void close() {
        energyController = null;
        freshAirController = null;
        hexController = null;
        hmiController = null;
        extendController = null;
        try {
            service.shutdown();
        } catch (Exception e) {
            LOG.error("event bus ");
        }
    }

    /**
     * The sub-steps are separate if blocks, not else-if, so when one sets the next sub-type the
     * same pass falls straight into it. From INIT, one pass registers listeners, fetches config,
     * connects and starts waiting.
     */
    private void executeInitTask() {
        try {
            // mqttResult is local, so the connect step only has data when INIT_GETCONFIG ran
            // earlier in the same pass.
            String mqttResult = null;
            // This runs only on the very first pass, because eventType then leaves INIT, so the
            // three listeners are registered once.
            if (eventType.getSubType().equals(RLEventType.INIT.getSubType())) {
                EventBusUtil.register(ScheduleSerialIOServer.getInstance());
                EventBusUtil.register(ScheduleNetworkIOServer.getInstance());
                EventBusUtil.register(new UploadDataMQListener());
                eventType = RLEventType.INIT_GETCONFIG;
            }
            if (eventType.getSubType().equals(RLEventType.INIT_GETCONFIG.getSubType())) {
                String content = FileUtils.readFileToString(new File(getPath() + "baseconfig.json"), "UTF-8");
                // A missing domain key makes get() return null and throw. The outer catch then
                // leaves the step at INIT_GETCONFIG, and the next pass retries it.
                String serviceurl = new ObjectMapper().readTree(content).get("domain").asText();
                // path() gives a missing node rather than null, so asText(null) yields null when
                // modelUrl is absent, and downloadJson then uses its default base.
                modelUrl = new ObjectMapper().readTree(content).path("modelUrl").asText(null);
                mqttResult = HttpUtil.createGet(serviceurl + "/platform/auth/getMqttConfig?edgeNo=hvac_" + licenseKey).execute().body();
                LOG.info("serviceurl->" + serviceurl + " licenseKey->" + licenseKey);
                LOG.info("getConfig result received, length->" + (mqttResult == null ? 0 : mqttResult.length()));
                eventType = RLEventType.INIT_CONNECTMQTT;
            }
            if (eventType.getSubType().equals(RLEventType.INIT_CONNECTMQTT.getSubType())) {
                // Reached with no result only when this pass did not fetch one. Going back to
                // INIT_GETCONFIG makes the next pass fetch it again.
                if (Strings.emptyToNull(mqttResult) == null) {
                    LOG.error("connect failure, get config result->null or empty!");
                    eventType = RLEventType.INIT_GETCONFIG;
                    return;
                }

                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(mqttResult);
                int stateCode = root.get("code").asInt();
                // A non-zero code posts ERROR_INIT but leaves the step at INIT_CONNECTMQTT. With
                // no local result, the next pass drops back to INIT_GETCONFIG and refetches.
                if (stateCode != 0) {
                    LOG.error("connect failure, get config result->null or empty!");
                    SystemStageMessage message =
                            SystemStageMessage.of("EdgeHVAC",
                                    eventType.getType(),
                                    eventType.getSubType(),
                                    HVACError.ERROR_INIT.code,
                                    "获取云服务配置异常");
                    EventBusUtil.post(message);
                    return;
                }
                JsonNode dataNode = root.get("data");

                MqttConfig mqttConfig = MqttConfig.fromJson(dataNode);
                // The password is the MD5 of the SHA-256 hex of the secret, followed by the server
                // timestamp and a fixed suffix.
                String sha256 = SecureUtil.sha256(mqttConfig.getSecret()) + mqttConfig.getTs() + "SALT_PLACEHOLDER";
                String password = SecureUtil.md5(sha256);

                // Passing this as the callback routes incoming messages to onRecMqttMessage and
                // connection events to connectComplete.
                try {
                    //连接MQTT服务器
                    Mqtt5Client.getInstance()
                            .setClientid("mqttedge_edgehvac_" + licenseKey)
                            .setUsername("hvac_" + licenseKey)
                            .setEdgeId(licenseKey)
                            .setPassword(password)
                            .setBroker(mqttConfig.getServerUrl())
                            .setPort(mqttConfig.getPort())
                            .setCallback(this)
                            .open();
                    SystemStageMessage message =
                            SystemStageMessage.of("EdgeHVAC",
                                    eventType.getType(),
                                    eventType.getSubType(),
                                    HVACError.NONE.code,
                                    "连接云服务成功");
                    EventBusUtil.post(message);
                } catch (Exception e) {
                    LOG.error("connect mqtt server failure, exception->", e);
                    // no device sync reply can come: fetch the config and connect again next pass
                    eventType = RLEventType.INIT_GETCONFIG;
                    return;
                }
                // The stage moves on only after a successful connect. The next step waits for the
                // device-sync reply that syncDevice handles.
                eventType = RLEventType.INIT_GETDEVICESSYNCCONFIG;
            }
            if (eventType.getSubType().equals(RLEventType.INIT_GETDEVICESSYNCCONFIG.getSubType())) {
                // Waits at most 30 s. syncDevice sets INIT_READCONFIG before notifying, so when
                // the wait returns the READCONFIG check below runs in the same pass. On timeout
                // the step is unchanged and the next pass waits again.
                synchronized (lock) {
                    lock.wait(30000);
                }
            }
            if (eventType.getSubType().equals(RLEventType.INIT_READCONFIG.getSubType())) {
                //读取业务配置文件
                config = CommonUtils.getAllProperties(configPath + "businessconfig.properties");
                product = RLProductInfo.of(new File(configPath + "product.json"));
                SystemStageMessage message =
                        SystemStageMessage.of("EdgeHVAC",
                                eventType.getType(),
                                eventType.getSubType(),
                                HVACError.NONE.code,
                                "读取配置成功");
                EventBusUtil.post(message);
                eventType = RLEventType.INIT_INITCONFIG;
            }
            if (eventType.getSubType().equals(RLEventType.INIT_INITCONFIG.getSubType())) {
                // Each product category fills its own map for its controller, and
                // initDevicesFromJson also adds every device to the global devices map.
                Map<String, Device> hostMap = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getHost(), hostMap);
                Map<String, Device> freshAirMap = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getFreshAir(), freshAirMap);
                Map<String, Device> hexMap = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getHeatExchange(), hexMap);
                Map<String, Device> hmiMap = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getTerminal(), hmiMap);
                Map<String, Device> extendMap = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getOther(), extendMap);
                Map<String, Device> smartHomeMap = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getSmartHome(), smartHomeMap);
                Map<String, Device> smartCarMap = new ConcurrentHashMap<>();
                initDevicesFromJson(product.getSmartCar(), smartCarMap);
                //主机控制器
                if (energyController == null) {
                    energyController = EnergyController.of(hostMap, config);
                    EventBusUtil.register(energyController);
                }
                //新风设备控制器
                if (freshAirController == null) {
                    freshAirController = FreshAirController.of(freshAirMap, config);
                    EventBusUtil.register(freshAirController);
                }
                //热回收设备控制器
                if(hexController == null) {
                    hexController = HexController.of(hexMap, config);
                    EventBusUtil.register(hexController);
                }
                //HMI设备控制器
                if (hmiController == null) {
                    hmiController = HMIController.of(hmiMap, config);
                    EventBusUtil.register(hmiController);
                }
                //智能家居控制器
                if (shController == null) {
                    shController = SmartHomeController.of(smartHomeMap, config);
                    EventBusUtil.register(shController);
                }
                //智能车辆控制器
                if (scController == null) {
                    scController = SmartCarController.of(smartCarMap, config);
                    EventBusUtil.register(scController);
                }
                //扩展设备控制器
                if (extendController == null) {
                    extendController = SprayController.of(extendMap, config);
                    EventBusUtil.register(extendController);
                }
                SystemStageMessage message =
                        SystemStageMessage.of("EdgeHVAC",
                                eventType.getType(),
                                eventType.getSubType(),
                                HVACError.NONE.code,
                                "初始化系统成功");
                EventBusUtil.post(message);
                eventType = RLEventType.INIT_STARTSCHEDULETASK;
            }
            // Devices go to an IO server by protocol class: Modbus RTU to the serial scheduler,
            // and Modbus TCP, Tuya HTTP, MIPY UDP and Tesla HTTP to the network scheduler. A
            // device with no protocol, or with another type, goes to neither.
            if (eventType.getSubType().equals(RLEventType.INIT_STARTSCHEDULETASK.getSubType())) {
                devices.values().forEach(device -> {
                    device.getProtocol().ifPresent(protocol -> {
                        if (protocol instanceof ModbusRtuProtocol) {
                            ScheduleSerialIOServer.getInstance().addDevice(device);
                        }
                        if (protocol instanceof ModbusTcpProtocol || protocol instanceof TuyaHttpProtocol || protocol instanceof MIPYUdpProtocol || protocol instanceof TeslaHttpProtocol) {
                            ScheduleNetworkIOServer.getInstance().addDevice(device);
                        }
                    });
                });
                // Init ends in STOP, so the controllers are closed on the next pass and the system
                // stays stopped until a business message switches it on.
                eventType = RLEventType.STOP;
            }
        } catch (Exception e) {
            LOG.error("execute init task failure, exception->", e);
            SystemStageMessage message =
                    SystemStageMessage.of("EdgeHVAC",
                            eventType.getType(),
                            eventType.getSubType(),
                            HVACError.ERROR_INIT.code,
                            e.toString());
            EventBusUtil.post(message);
        }

    }

    /**
     * Builds one Device per product entry from its model file, configPath plus modelId plus .json,
     * downloading the file first when it is absent. Each entry's expands must hold modelId.
     */
    private void initDevicesFromJson(List<RLProductInfo.RLDevice> devices, Map<String, Device> deviceMap) {
        if (devices == null) {
            return;
        }
        devices.forEach(rlDevice -> {
            // Failures are caught per entry, so one bad entry, such as one without modelId or
            // whose download fails, posts ERROR_INIT while the rest are still built.
            try {
                ObjectMapper mapper = new ObjectMapper();
                String filePath = configPath + rlDevice.getExpands().get("modelId").toString() + ".json";
                if (!new File(filePath).exists()) {
                    downloadJson(rlDevice.getExpands().get("modelId").toString(), filePath);
                }
                JsonNode rootJN = mapper.readTree(new File(filePath));
                Device device = Device.of(rootJN);
                device.setDeviceSecret(rlDevice.getDeviceSecret());
                device.setModelId(rlDevice.getExpands().get("modelId").toString());
                device.setDeviceId(rlDevice.getDeviceId());
                device.setProductName(rlDevice.getDeviceName());
                //attach设备端口、地址等配置信息
                for (Map.Entry<String, Object> stringObjectEntry : rlDevice.getExpands().entrySet()) {
                    device.addExpand(stringObjectEntry.getKey(), stringObjectEntry.getValue());
                }
                // A repeated deviceId replaces the earlier device in both the category map and the
                // global map.
                deviceMap.put(device.getDeviceId(), device);
                ReallinksEventBus.devices.put(device.getDeviceId(), device);
            } catch (Exception e) {
                LOG.error("init devices failure, exception->", e);
                SystemStageMessage message =
                        SystemStageMessage.of("EdgeHVAC",
                                eventType.getType(),
                                eventType.getSubType(),
                                HVACError.ERROR_INIT.code,
                                e.toString());
                EventBusUtil.post(message);
            }
        });
    }

    /**
     * The URL is the base plus modelId plus .json; for example, modelId m1 gives base + "m1.json".
     * A configured modelUrl is joined directly, so it needs its own trailing slash.
     */
    private void downloadJson(String modelId, String path) throws IOException, ExecutionException, InterruptedException {
        final String url = (modelUrl != null ? modelUrl : "https://files.example/jsons/") + modelId + ".json";
        FileDownload.downloadWithHutool(url, path);
    }

    /**
     * Applies the current mode and scene to the five core controllers, then moves to RUNNING. If a
     * start already happened since the last switch-off, they are closed and given 5 s before being
     * reopened.
     */
    private void executeStartTask() {
        try {
            if (lastMode != null) {
                energyController.close();
                freshAirController.close();
                hexController.close();
                hmiController.close();
                extendController.close();
                Thread.sleep(5000);
            } else {
                // The first start after a switch-off only records the mode. realBusinessMsg clears
                // lastMode on switch-off, so the next start again skips the close.
                lastMode = systemState.getMode();
            }
            // Controllers are opened only for the plain START sub-type. Any other START sub-type
            // goes straight to RUNNING.
            if (eventType.getSubType().equals(RLEventType.START.getSubType())) {
                energyController.open(systemState.getMode());
                freshAirController.open(systemState.getMode());
                hexController.open(systemState.getMode());
                hmiController.open(systemState.getMode());
                extendController.open(systemState.getMode());
                // SLEEP and LEAVEHOME get their own scenes; every other scene value gets
                // AutoScene.
                Scene scene;
                if (systemState.getScene().equal(SceneType.SLEEP)) {
                    scene = new SleepScene();
                }else if (systemState.getScene().equal(SceneType.LEAVEHOME)) {
                    scene = new LeaveHomeScene();
                }else {
                    scene = new AutoScene();
                }
                energyController.changeScene(scene);
                freshAirController.changeScene(scene);
                hexController.changeScene(scene);
                hmiController.changeScene(scene);
                extendController.changeScene(scene);
            }
            eventType = RLEventType.RUNNING;
        } catch (Exception e) {
            LOG.error("execute start task failure, exception->", e);
            SystemStageMessage message =
                    SystemStageMessage.of("EdgeHVAC",
                            eventType.getType(),
                            eventType.getSubType(),
                            HVACError.ERROR_START.code,
                            e.toString());
            EventBusUtil.post(message);
        }
    }

    /**
     * The first RUNNING pass only moves to RUNNING_STARTPOLICYTASK, and that same pass falls into
     * the policy step. Every later pass runs the running rules and, when a mode is set, the
     * property sync.
     */
    private void executeRunningTask() {
        try {
            if (eventType.getSubType().equals(RLEventType.RUNNING.getSubType())) {
                eventType = RLEventType.RUNNING_STARTPOLICYTASK;
            }
            if (eventType.getSubType().equals(RLEventType.RUNNING_STARTPOLICYTASK.getSubType())) {
                RuleEngineManage.getInstance().executeRunningRule();
                //设备属性上下行同步检测
                if (getModeType() != null) SyncDeviceProperty.getInstance().syncPropertiesInRunning(getModeType().toStr());
            }

            // Refreshes the stored closeSysAt once an hour while running. For example, closeSysAt
            // 0 and now 3 600 001 ms exceed 3 600 000, so it becomes now and is persisted.
            if (System.currentTimeMillis() - closeSysAt > 60 * 60 * 1000) {
                closeSysAt = System.currentTimeMillis();
                CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "closeSysAt", String.valueOf(closeSysAt));
            }
        } catch (Exception e) {
            LOG.error("execute running task failure, exception->", e);
            SystemStageMessage message =
                    SystemStageMessage.of("EdgeHVAC",
                            eventType.getType(),
                            eventType.getSubType(),
                            HVACError.ERROR_RUNNING.code,
                            e.toString());
            EventBusUtil.post(message);
        }
    }

    /**
     * The first STOP pass closes the five core controllers and moves to STOP_EXECUTETASK. Each
     * later pass only runs the stop rules and the stop-time property sync.
     */
    private void executeStopTask() {
        try {
            if (eventType.getSubType().equals(RLEventType.STOP.getSubType())) {
                energyController.close();
                freshAirController.close();
                hexController.close();
                hmiController.close();
                extendController.close();
                eventType = RLEventType.STOP_EXECUTETASK;
            } else if (eventType.getSubType().equals(RLEventType.STOP_EXECUTETASK.getSubType())) {
                RuleEngineManage.getInstance().executeStopRule();
                SyncDeviceProperty.getInstance().syncPropertiesInStop();
            }
        } catch (Exception e) {
            LOG.error("execute stop task failure, exception->", e);
            SystemStageMessage message =
                    SystemStageMessage.of("EdgeHVAC",
                            eventType.getType(),
                            eventType.getSubType(),
                            HVACError.ERROR_STOP.code,
                            e.toString());
            EventBusUtil.post(message);
        }
    }

    /**
     * Handles the device-sync reply: it downloads the archive at zipUrl, checks its entries and
     * unzips it over configPath, replacing product.json and the model files. It then sets
     * INIT_READCONFIG and wakes the waiting init step.
     */
    private void syncDevice(String content) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode rootNode = mapper.readTree(content);
            String url = rootNode.get("zipUrl").asText();
            FileDownload.downloadWithHutool(url, configPath + "product.zip");
            checkZipEntries(new File(configPath + "product.zip"), new File(configPath));
            ZipUtil.unzip(configPath + "product.zip", configPath);
            // The step is set before notify, so the init thread reads INIT_READCONFIG once it
            // wakes. This also happens if a reply arrives after init, sending the loop back into
            // configuration loading.
            eventType = RLEventType.INIT_READCONFIG;
            LOG.info("change eventType->" + eventType.toString());
            // notify wakes the one waiting init pass. If none is waiting, the changed eventType
            // alone moves the next pass on.
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception e) {
            LOG.error("syncDevice failure, exception->", e);
            SystemStageMessage message =
                    SystemStageMessage.of("EdgeHVAC",
                            eventType.getType(),
                            eventType.getSubType(),
                            HVACError.ERROR_INIT.code,
                            "download product file failure!");
            EventBusUtil.post(message);
        }
    }

    /**
     * Rejects the archive before unzipping if any entry resolves outside baseDir. For example, an
     * entry ../x.json resolves to the parent directory and throws IOException, so ZipUtil.unzip
     * never runs.
     */
    private void checkZipEntries(File zip, File baseDir) throws IOException {
        String base = baseDir.getCanonicalPath();
        // The separator is added so that a sibling directory such as config2 does not pass a
        // prefix test against config.
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String target = new File(baseDir, entry.getName()).getCanonicalPath();
                if (!target.equals(base) && !target.startsWith(basePrefix)) {
                    throw new IOException("zip entry outside target dir: " + entry.getName());
                }
            }
        }
    }

    /**
     * Handles a cloud business message whose optional content keys, systemSwitch, scene and
     * fanSpeed, are applied independently in that order. It then posts a reply and a state
     * snapshot.
     */
    private void realBusinessMsg(String content) {
        BusinessMessage systemMsg = null;
        try {
            systemMsg = BusinessMessage.of(content);
            Object systemSwitch = systemMsg.getContent().get("systemSwitch");
            if (systemSwitch != null) {
                // The value is cast to Boolean, so a non-Boolean value throws and the catch below
                // sends an ERROR_SYSEVENT reply.
                Boolean state = (Boolean) systemSwitch;
                // When mode is absent, String.valueOf gives the text "null", and that is what is
                // passed to toModeType.
                String mode = String.valueOf(systemMsg.getContent().get("mode"));
                if (state) {
                    systemState.setMode(ModeType.toModeType(mode));
                    systemState.setSystemSwitch(true);
                    systemState.setScene(SceneType.AUTO);
                    // Switching on resets the scene to AUTO and persists sclose, lmode and
                    // scenetype, so a later start can use them.
                    eventType = RLEventType.START;
                    CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "sclose", "false");
                    CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "lmode", mode);
                    CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "scenetype", SceneType.AUTO.getName());
                } else {
                    // Clearing lastMode makes the next start open the controllers without closing
                    // them first. Moving to STOP closes them on the next pass.
                    lastMode = null;
                    systemState.setSystemSwitch(false);
                    systemState.setMode(null);
                    systemState.setScene(SceneType.AUTO);
                    eventType = RLEventType.STOP;
                    closeSysAt = System.currentTimeMillis();
                    CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "sclose", "true");
                    CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "closeSysAt", String.valueOf(closeSysAt));
                }
            }
            Object tscene = systemMsg.getContent().get("scene");
            if (tscene != null) {
                Scene scene;
                // The scene object falls back to AutoScene for an unknown name, while systemState
                // is set from the raw string through toSceneType.
                if (tscene.equals(SceneType.AUTO.getName())) {
                    scene = new AutoScene();
                }else if (tscene.equals(SceneType.LEAVEHOME.getName())) {
                    scene = new LeaveHomeScene();
                }else if (tscene.equals(SceneType.SLEEP.getName())) {
                    scene = new SleepScene();
                }else {
                    scene = new AutoScene();
                }
                systemState.setScene(SceneType.toSceneType(String.valueOf(tscene)));
                // All seven controllers get the new scene. Before init has built them, a null
                // controller throws and the message is answered with an error.
                energyController.changeScene(scene);
                freshAirController.changeScene(scene);
                hexController.changeScene(scene);
                hmiController.changeScene(scene);
                extendController.changeScene(scene);
                shController.changeScene(scene);
                scController.changeScene(scene);
                CommonUtils.setProperty(getPath() + "temp/tempconfig.properties", "scenetype", String.valueOf(tscene));
            }
            Object fanSpeed = systemMsg.getContent().get("fanSpeed");
            if (fanSpeed != null) {
                freshAirController.setSuAirFanSp(String.valueOf(fanSpeed));
                systemState.setFanSpeed(String.valueOf(fanSpeed));
            }
            // The reply carries the incoming messageId, so the cloud can match it to its request.
            BusinessMessageReply message =
                    BusinessMessageReply.of("",
                            systemMsg.getMessageId(),
                            String.valueOf(System.currentTimeMillis()),
                            HVACError.NONE.code,
                            "");
            EventBusUtil.post(message);
            // In the snapshot a null mode is reported as the refrigeration main mode, and SLEEP is
            // reported as AUTO. The same mapping is used in checkSystemState and connectComplete.
            SystemStateMessage smessage =
                    new SystemStateMessage()
                            .setSSMessageId("")
                            .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                            .setSystemSwitch(systemState.getSystemSwitch())
                            .setMode(systemState.getMode()==null?ModeType.REFRIGERATION.getMain():systemState.getMode().toStr())
                            .setScene(systemState.getScene().equal(SceneType.SLEEP)?SceneType.AUTO.getName():systemState.getScene().getName())
                            .setFanSpeed(systemState.getFanSpeed());
            EventBusUtil.post(smessage);
        } catch (Exception e) {
            LOG.error("real business's message failure, exception->", e);
            BusinessMessageReply message =
                    BusinessMessageReply.of("",
                            systemMsg != null ? systemMsg.getMessageId() : "",
                            String.valueOf(System.currentTimeMillis()),
                            HVACError.ERROR_SYSEVENT.code,
                            e.toString());
            EventBusUtil.post(message);
        }
    }

    /**
     * Runs on every loop pass. When the fresh-air controller reports a set fan speed that differs
     * from the system state, it stores the new value and posts one snapshot, so each change is
     * reported once.
     */
    public void checkSystemState() {
        try {
            // A null controller, before init, or a null fan speed skips the check.
            if (freshAirController != null && freshAirController.getSuAirSetFanSp() != null) {
                if (!Objects.equals(freshAirController.getSuAirSetFanSp(), systemState.getFanSpeed())) {
                    //检测到面板风速有变化，上报并更新系统状态
                    systemState.setFanSpeed(freshAirController.getSuAirSetFanSp());
                    SystemStateMessage smessage =
                            new SystemStateMessage()
                                    .setSSMessageId("")
                                    .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                                    .setSystemSwitch(systemState.getSystemSwitch())
                                    .setMode(systemState.getMode()==null?ModeType.REFRIGERATION.getMain():systemState.getMode().toStr())
                                    .setScene(systemState.getScene().equal(SceneType.SLEEP)?SceneType.AUTO.getName():systemState.getScene().getName())
                                    .setFanSpeed(systemState.getFanSpeed());
                    EventBusUtil.post(smessage);
                }
            }
        } catch (Exception e) {
            LOG.error("check systemState failure, exception->", e);
        }
    }

    /**
     * Runs on the MQTT client thread, concurrently with the scheduled loop. Each topic type is
     * tested separately with contains, so a topic that matches several types runs each matching
     * handler.
     */
    @Override
    public void onRecMqttMessage(String topic, String content) {
        LOG.info("receive mqtt message, topic->" + topic + " content->" + content);
        Mqtt5Client client = Mqtt5Client.getInstance();
        if (topic.contains(client.getTopicTypeStr(TopicType.PROPERTIES_WRITE))) {
            MqttResponse.realWritePropertyMsg(devices, content); //设备属性写入
        }
        if (topic.contains(client.getTopicTypeStr(TopicType.PROPERTIES_READ))) {
            MqttResponse.realReadPropertyMsg(devices, content); //设备属性读取
        }
        if (topic.contains(client.getTopicTypeStr(TopicType.FUNCTION_INVOKE))) {
            MqttResponse.realFunctionMsg(content); //设备服务下发
        }
        if (topic.contains(client.getTopicTypeStr(TopicType.DEVICES_SYNC_REPLY))) {
            syncDevice(content); //设备同步回复
        }
        if (topic.contains(client.getTopicTypeStr(TopicType.BUSINESS))) {
            realBusinessMsg(content); //业务消息
        }
        if (topic.contains(client.getTopicTypeStr(TopicType.DEBUG))) {
            DebugManage.getInstance().setDevices(devices).realDebugMsg(content); //Debug命令
        }
        if (topic.contains(client.getTopicTypeStr(TopicType.SMARTCAR))) {
            SmartCarManage.getInstance().setDevices(devices).realCarMsg(content); //智能车辆场景消息
        }
    }

    /**
     * Posts the current state snapshot on every connect. A first connect also requests a device
     * sync, and a reconnect re-sends each device's online or offline status.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        LOG.info("receive connect complete message, reconnect->" + reconnect + " serverURI->" + serverURI);
        SystemStateMessage sMessage =
                new SystemStateMessage()
                        .setSSMessageId("")
                        .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                        .setSystemSwitch(systemState.getSystemSwitch())
                        .setMode(systemState.getMode()==null?ModeType.REFRIGERATION.getMain():systemState.getMode().toStr())
                        .setScene(systemState.getScene().equal(SceneType.SLEEP)?SceneType.AUTO.getName():systemState.getScene().getName())
                        .setFanSpeed(systemState.getFanSpeed());
        EventBusUtil.post(sMessage);
        if (!reconnect) {
            try {
                SyncDevicesMessage message = new SyncDevicesMessage();
                message.setMessageId("");
                // The sync request carries the current product.json as JSON, or empty content when
                // no product file exists yet, as on a first run.
                if (new File(configPath + "product.json").exists()) {
                    RLProductInfo info = RLProductInfo.of(new File(configPath + "product.json"));
                    message.setContent(info.toJson(RLProductInfo.class));
                } else {
                    message.setContent("");
                }
                message.setTimestamp(String.valueOf(System.currentTimeMillis()));
                EventBusUtil.post(message);
            } catch (Exception e) {
                // If product.json cannot be read, ERROR_INIT is posted and no sync request is
                // sent, so the init step keeps waiting.
                SystemStageMessage message =
                        SystemStageMessage.of("EdgeHVAC",
                                eventType.getType(),
                                eventType.getSubType(),
                                HVACError.ERROR_INIT.code,
                                "get productInfo failure, exception->" + e.toString());
                EventBusUtil.post(message);
            }
        } else {
            // One timestamp is shared by all status messages of this reconnect.
            String timeStr = String.valueOf(System.currentTimeMillis());
            devices.forEach((s, device) -> {
                // Any state other than ONLINE is reported as offline, with the device's error code
                // and the state's detail text.
                if (device.getState().equals(DeviceState.ONLINE)) {
                    OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                    onlineMessage.setOnlineAt(timeStr);
                    onlineMessage.setRetCode(0);
                    onlineMessage.setRetMsg("");
                    EventBusUtil.post(onlineMessage);
                } else {
                    OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(device.getDeviceId()));
                    offlineMessage.setOfflineAt(timeStr);
                    offlineMessage.setRetCode(device.getErrorType().code);
                    offlineMessage.setRetMsg(device.getState().getDetail());
                    EventBusUtil.post(offlineMessage);
                }
            });
        }
    }

    public static SystemState getSystemState() {
        return systemState;
    }

    public static RLEventType getEventType() {
        return eventType;
    }
    /**
     * Lets other code move the machine directly; the change takes effect on the next loop pass.
     */
    public static void setEventType(RLEventType eventType) {
        ReallinksEventBus.eventType = eventType;
    }

    static {
        // eth0 is preferred and en0 is the fallback. getMacAddress is called again for eth0 when
        // it is used.
        if (MacUtils.getMacAddress("eth0") != null) {
            licenseKey = MacUtils.getMacAddress("eth0");
        } else {
            licenseKey = MacUtils.getMacAddress("en0");
        }
        LOG = LoggerFactory.getLogger(ReallinksEventBus.class);
        systemState = new SystemState();
        product = new RLProductInfo();
        devices = new ConcurrentHashMap<>();
        eventType = RLEventType.INIT;
        PATH = CommonUtils.getProjectPath() + "/";
        closeSysAt = null;
    }
}
