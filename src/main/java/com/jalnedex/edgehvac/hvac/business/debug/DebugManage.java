/*
 * Applies debug commands, received as JSON, to the live device set. realDebugMsg parses a message
 * and dispatches on its debugType to add, delete or update devices. Each change touches the
 * in-memory device map, the per-category controllers, the shared product-info lists and the serial
 * or network polling schedulers. On success the whole product info is written to
 * config/product.json and a reply is posted on the event bus; a failing handler posts an error
 * reply instead and skips the write. The single instance shares one device map, which setDevices
 * can swap for a caller's map.
 */
package com.jalnedex.edgehvac.hvac.business.debug;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileWriter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceOperatorFactory;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.server.download.FileDownload;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.business.scene.Scene;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.message.DebugMessageReply;
import com.jalnedex.edgehvac.hvac.perception.ScheduleNetworkIOServer;
import com.jalnedex.edgehvac.hvac.perception.ScheduleSerialIOServer;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugManage {

    private static final Logger LOG = LoggerFactory.getLogger(DebugManage.class);
    /**
     * volatile is required for the double-checked locking in getInstance, so a thread never sees a
     * reference to a partly constructed instance.
     */
    private static volatile DebugManage instance = null;
    /**
     * Keyed by deviceId; stays an empty map of its own until setDevices replaces it.
     */
    private Map<String, Device> devices = new ConcurrentHashMap<>();

    private DebugManage() {

    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static DebugManage getInstance() {
        if (instance == null) {
            synchronized (DebugManage.class) {
                if (instance == null) {
                    instance = new DebugManage();
                }
            }
        }

        return instance;
    }

    /**
     * Stores the given map itself rather than copying its entries, so later adds and removes
     * change the caller's map. Returns this so the call can be chained after getInstance().
     */
    public DebugManage setDevices(Map<String, Device> devices) {

        this.devices = devices;
        return this;
    }

    /**
     * Content must carry messageId, debugType and a content object whose field names are
     * categories (host, freshAir, heatExchange, terminal, other, smartHome), each holding an array
     * of device objects. A debugType matching none of the three branches still reaches the disk
     * write and a success reply.
     */
    public void realDebugMsg(String content) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(content);
            String messageId = rootNode.get("messageId").asText();
            String debugType = rootNode.get("debugType").asText();

            JsonNode dContent = rootNode.get("content");
            // Each handler's catch posts an ERROR_DEBUG reply carrying the messageId and returns.
            // That skips the disk write, but devices handled before the exception keep their
            // in-memory changes.
            if (debugType.equals(DebugType.ADDDEVICES.getName())) {
                try {
                    addDevices(dContent);
                } catch (Exception exception) {

                    LOG.error("add devices failure, exception->", exception);
                    DebugMessageReply message = DebugMessageReply.of("", messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_DEBUG.code, "add devices failure," + exception);
                    EventBusUtil.post(message);
                    return;
                }
            }
            if (debugType.equals(DebugType.DELETEDEVICES.getName())) {
                try {
                    removeDevices(dContent);
                } catch (Exception exception) {

                    LOG.error("remove devices failure, exception->", exception);
                    DebugMessageReply message = DebugMessageReply.of("", messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_DEBUG.code, "remove devices failure," + exception);
                    EventBusUtil.post(message);
                    return;
                }
            }
            if (debugType.equals(DebugType.UPDATEDEVICE.getName())) {

                try {
                    updateDevices(dContent);
                } catch (Exception exception) {

                    LOG.error("update devices failure, exception->", exception);
                    DebugMessageReply message = DebugMessageReply.of("", messageId, String.valueOf(System.currentTimeMillis()), HVACError.ERROR_DEBUG.code, "update devices failure," + exception);
                    EventBusUtil.post(message);
                    return;
                }
            }
            // Reached only when the matched handler, if any, finished without throwing.
            updateProductInfoToDisk();
            DebugMessageReply message = DebugMessageReply.of("", messageId, String.valueOf(System.currentTimeMillis()), HVACError.NONE.code, "");
            EventBusUtil.post(message);
        } catch (Exception exception) {
            LOG.error("real debug message failure, content->" + content, exception);
        }
    }

    /**
     * Serializes the entire shared product info and overwrites config/product.json under the base
     * path. A write failure is logged but not rethrown, so realDebugMsg still posts a success
     * reply.
     */
    private void updateProductInfoToDisk() {

        try {
            FileWriter writer = new FileWriter(ReallinksEventBus.getPath() + "config/product.json");
            writer.write(ReallinksEventBus.getProductInfo().toJson(RLProductInfo.class));
        } catch (Exception exception) {

            LOG.error("update productInfo to disk failure, exception->", exception);
        }
    }

    /**
     * The category key of each field is not used here, because getRLDevice searches every category
     * list for the id. Each device gets its new expands merged into both the live Device and its
     * product-info record, and is then re-registered with a scheduler.
     */
    private void updateDevices(JsonNode content) {

        Iterator<Map.Entry<String, JsonNode>> elements = content.fields();
        while (elements.hasNext()) {

            Map.Entry<String, JsonNode> controlNode = elements.next();
            Iterator<JsonNode> celements = controlNode.getValue().elements();
            while (celements.hasNext()) {

                JsonNode deviceNode = celements.next();
                String deviceId = deviceNode.get("deviceId").asText();
                JsonNode expandNode = deviceNode.get("expands");
                Device device = devices.get(deviceId);
                RLProductInfo.RLDevice rlDevice = getRLDevice(deviceId);
                // parseExpands passes every parsed entry to device.addExpand, while the record's
                // expands are set to only the keys sent in this message.
                Map<String, Object> stringObjectMap = parseExpands(device, expandNode);
                rlDevice.setExpands(stringObjectMap);
                // the operator cached for the old address goes, so the next poll builds one from the new protocol
                DeviceOperatorFactory.removeOperator(deviceId);

                // The device is removed and then added again, so the scheduler picks up the new
                // settings. ModbusRtuProtocol devices go to the serial scheduler and all others to
                // the network one; a device without a protocol is not re-registered.
                device.getProtocol().ifPresent(protocol -> {

                    if (protocol instanceof ModbusRtuProtocol){
                        ScheduleSerialIOServer.getInstance().removeDevice(device.getDeviceId());
                        ScheduleSerialIOServer.getInstance().addDevice(device);
                    }else {
                        ScheduleNetworkIOServer.getInstance().removeDevice(device.getDeviceId());
                        ScheduleNetworkIOServer.getInstance().addDevice(device);
                    }
                });
            }
        }
    }

    /**
     * Uses Jackson to turn the expands object into a Map, forwards each entry to the device, and
     * returns the same map for the product-info record.
     */
    private Map<String, Object> parseExpands(Device device, JsonNode expands){

        ObjectMapper mapper =  new ObjectMapper();
        Map<String, Object> stringObjectMap = mapper.convertValue(expands, new TypeReference<Map<String, Object>>() {
        });
        stringObjectMap.forEach(device::addExpand);

        return stringObjectMap;
    }

    /**
     * Searches host, freshAir, heatExchange, terminal, smartHome and other in that order. Each
     * list that holds the id overwrites the reference, so if an id appears in two lists the later
     * one wins. Returns null when no list has it. The AtomicReference serves as a holder the
     * lambdas can set.
     */
    private RLProductInfo.RLDevice getRLDevice(String deviceId) {

        AtomicReference<RLProductInfo.RLDevice> cRlDevice = new AtomicReference<>();
        if (ReallinksEventBus.getProductInfo().getHost() != null) {

            ReallinksEventBus.getProductInfo().getHost().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(cRlDevice::set);
        }

        if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {
            ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(cRlDevice::set);
        }

        if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {

            ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(cRlDevice::set);
        }
        if (ReallinksEventBus.getProductInfo().getTerminal() != null) {

            ReallinksEventBus.getProductInfo().getTerminal().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(cRlDevice::set);
        }
        if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {

            ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(cRlDevice::set);
        }

        if (ReallinksEventBus.getProductInfo().getOther() != null) {

            ReallinksEventBus.getProductInfo().getOther().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(cRlDevice::set);
        }
        return cRlDevice.get();
    }

    /**
     * For every id, the map, both schedulers, the operator cache and the scene cache are cleared.
     * Only a recognised category key also removes the id from that category's controller and
     * product-info list.
     */
    private void removeDevices(JsonNode content) {

        Iterator<Map.Entry<String, JsonNode>> elements = content.fields();
        while (elements.hasNext()) {

            Map.Entry<String, JsonNode> controlNode = elements.next();

            String key = controlNode.getKey();
            Iterator<JsonNode> celements = controlNode.getValue().elements();
            while (celements.hasNext()) {
                JsonNode deviceNode = celements.next();
                String deviceId = deviceNode.get("deviceId").asText();

                devices.remove(deviceId);
                if (key.equals("host")) {
                    ReallinksEventBus.energyController.removeDeviceWithId(deviceId);

                    if (ReallinksEventBus.getProductInfo().getHost() != null) {

                        // findFirst has ended the stream before remove runs, so the list is not
                        // changed while it is being traversed. Only the first record with the id
                        // is removed.
                        ReallinksEventBus.getProductInfo().getHost().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> {
                            ReallinksEventBus.getProductInfo().getHost().remove(rlDevice);
                        });
                    }
                }
                if (key.equals("freshAir")) {
                    ReallinksEventBus.freshAirController.removeDeviceWithId(deviceId);

                    if (ReallinksEventBus.getProductInfo().getFreshAir() != null) {

                        ReallinksEventBus.getProductInfo().getFreshAir().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> {
                            ReallinksEventBus.getProductInfo().getFreshAir().remove(rlDevice);
                        });
                    }
                }
                if (key.equals("heatExchange")) {
                    ReallinksEventBus.hexController.removeDeviceWithId(deviceId);

                    if (ReallinksEventBus.getProductInfo().getHeatExchange() != null) {

                        ReallinksEventBus.getProductInfo().getHeatExchange().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> {
                            ReallinksEventBus.getProductInfo().getHeatExchange().remove(rlDevice);
                        });
                    }
                }

                if (key.equals("terminal")) {
                    ReallinksEventBus.hmiController.removeDeviceWithId(deviceId);

                    if (ReallinksEventBus.getProductInfo().getTerminal() != null) {

                        ReallinksEventBus.getProductInfo().getTerminal().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> {
                            ReallinksEventBus.getProductInfo().getTerminal().remove(rlDevice);
                        });
                    }
                }

                if (key.equals("other")) {
                    ReallinksEventBus.extendController.removeDeviceWithId(deviceId);

                    if (ReallinksEventBus.getProductInfo().getOther() != null) {

                        ReallinksEventBus.getProductInfo().getOther().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> {
                            ReallinksEventBus.getProductInfo().getOther().remove(rlDevice);
                        });
                    }
                }

                if (key.equals("smartHome")) {
                    ReallinksEventBus.shController.removeDeviceWithId(deviceId);

                    if (ReallinksEventBus.getProductInfo().getSmartHome() != null) {

                        ReallinksEventBus.getProductInfo().getSmartHome().stream().filter(rlDevice -> rlDevice.getDeviceId().equals(deviceId)).findFirst().ifPresent(rlDevice -> {
                            ReallinksEventBus.getProductInfo().getSmartHome().remove(rlDevice);
                        });
                    }
                }
                // 删除串口设备
                ScheduleSerialIOServer.getInstance().removeDevice(deviceId);
                // 删除网口设备
                ScheduleNetworkIOServer.getInstance().removeDevice(deviceId);
                // Dropping the cached operator keeps a later device with the same id from reusing
                // one built for this device.
                DeviceOperatorFactory.removeOperator(deviceId);

                deleteSceneCacheFile(deviceId);
            }
        }
    }

    /**
     * The scene path is the scene folder plus the raw deviceId. An id such as "../x" resolves
     * outside that folder, so it is rejected and only logged.
     */
    private void deleteSceneCacheFile(String deviceId) {

        if (!isInsideFolder(Scene.getScenePath(), Scene.getScenePath() + deviceId)) {
            LOG.error("delete scene cache file failure, invalid device->" + deviceId);
            return;
        }
        // FileUtil.del removes the file, or the directory with its contents.
        if (FileUtil.exist(Scene.getScenePath() + deviceId)) {
            FileUtil.del(Scene.getScenePath() + deviceId);
        }
    }

    /**
     * Each category array goes to parseDevicesData in field order. If any device throws, the
     * remaining devices are not processed, while those already added stay added.
     */
    private void addDevices(JsonNode content) throws Exception {

        Iterator<Map.Entry<String, JsonNode>> elements = content.fields();
        while (elements.hasNext()) {

            Map.Entry<String, JsonNode> controlNode = elements.next();

            String key = controlNode.getKey();
            parseDevicesData(key, controlNode.getValue());
        }
    }

    /**
     * createDevice has already appended the product-info record before the device is put in the
     * map. An unrecognised controlType still puts the device in the map and a scheduler, but in no
     * controller.
     */
    private void parseDevicesData(String controlType, JsonNode devices) throws Exception {

        Iterator<JsonNode> celements = devices.elements();
        while (celements.hasNext()) {
            JsonNode deviceNode = celements.next();
            Device device = createDevice(deviceNode, controlType);

            this.devices.put(device.getDeviceId(), device);
            if (controlType.equals("host")) {
                ReallinksEventBus.energyController.addDevice(device);
            }
            if (controlType.equals("freshAir")) {
                ReallinksEventBus.freshAirController.addDevice(device);
            }
            if (controlType.equals("heatExchange")) {
                ReallinksEventBus.hexController.addDevice(device);
            }
            if (controlType.equals("terminal")) {
                ReallinksEventBus.hmiController.addDevice(device);
            }
            if (controlType.equals("other")) {
                ReallinksEventBus.extendController.addDevice(device);
            }
            if (controlType.equals("smartHome")) {
                ReallinksEventBus.shController.addDevice(device);
            }

            // Same protocol split as in updateDevices, but the device is only added, with no prior
            // removal.
            device.getProtocol().ifPresent(protocol -> {

                if (protocol instanceof ModbusRtuProtocol){

                    ScheduleSerialIOServer.getInstance().addDevice(device);
                }else {
                    ScheduleNetworkIOServer.getInstance().addDevice(device);
                }
            });
        }
    }

    /**
     * The modelId expand selects the model definition: modelId "abc" reads <base>config/abc.json.
     * A device without modelId fails on toString, and realDebugMsg turns that exception into an
     * error reply.
     */
    private Device createDevice(JsonNode deviceData, String controlType) throws Exception {

        ObjectMapper mapper = new ObjectMapper();
        RLProductInfo.RLDevice rlDevice = mapper.convertValue(deviceData, new TypeReference<RLProductInfo.RLDevice>() {
        });

        String filePath = ReallinksEventBus.getPath() + "config/" + rlDevice.getExpands().get("modelId").toString() + ".json";
        // Rejects a modelId whose file would resolve outside the config folder, for example
        // "../x".
        if (!isInsideFolder(ReallinksEventBus.getPath() + "config/", filePath)) {
            throw new IllegalArgumentException("invalid modelId->" + rlDevice.getExpands().get("modelId").toString());
        }
        // The file is downloaded only when it is absent, so an existing local model file is reused
        // and never fetched again.
        if (!new File(filePath).exists()) {

            downloadJson(rlDevice.getExpands().get("modelId").toString(), filePath);
        }
        JsonNode rootJN = mapper.readTree(new File(filePath));
        // The device is built from the model file; secret, modelId, id and name are then set from
        // the message.
        Device device = Device.of(rootJN);
        device.setDeviceSecret(rlDevice.getDeviceSecret());
        device.setModelId(rlDevice.getExpands().get("modelId").toString());
        device.setDeviceId(rlDevice.getDeviceId());
        device.setProductName(rlDevice.getDeviceName());
        if (controlType.equals("host")) {
            ReallinksEventBus.getProductInfo().getHost().add(rlDevice);
        }
        if (controlType.equals("freshAir")) {
            ReallinksEventBus.getProductInfo().getFreshAir().add(rlDevice);
        }
        if (controlType.equals("heatExchange")) {
            ReallinksEventBus.getProductInfo().getHeatExchange().add(rlDevice);
        }

        if (controlType.equals("terminal")) {
            ReallinksEventBus.getProductInfo().getTerminal().add(rlDevice);
        }

        if (controlType.equals("other")) {
            ReallinksEventBus.getProductInfo().getOther().add(rlDevice);
        }

        if (controlType.equals("smartHome")) {
            ReallinksEventBus.getProductInfo().getSmartHome().add(rlDevice);
        }
        // Every expand, modelId included, is copied onto the device after the model defaults are
        // loaded.
        for (Map.Entry<String, Object> stringObjectEntry : rlDevice.getExpands().entrySet()) {

            device.addExpand(stringObjectEntry.getKey(), stringObjectEntry.getValue());
        }
        return device;
    }

    /**
     * Canonical paths resolve "." and ".." before comparing. For example, base "/app/config/" and
     * path "/app/config/../s.json" give "/app/s.json", which does not start with "/app/config", so
     * the result is false. Path.startsWith compares whole name elements, so "/app/config2/x" is
     * not inside "/app/config". A null or empty folder means the current directory, the folder
     * itself counts as outside, and an IOException counts as outside too.
     */
    private static boolean isInsideFolder(String folder, String path) {

        try {
            File baseDir = new File(folder == null || folder.isEmpty() ? "." : folder).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return target.toPath().startsWith(baseDir.toPath()) && !target.equals(baseDir);
        } catch (IOException exception) {
            return false;
        }
    }

    private void downloadJson(String modelId, String path) throws IOException {

        // Uses the configured model URL prefix, or a built-in default when none is set, then
        // appends modelId and ".json" directly. The prefix therefore has to end with a slash.
        String url = (ReallinksEventBus.getModelUrl() != null ? ReallinksEventBus.getModelUrl() : "https://models.example/jsons/") + modelId + ".json";
        FileDownload.downloadWithApacheCommons(url, path);
    }
}
