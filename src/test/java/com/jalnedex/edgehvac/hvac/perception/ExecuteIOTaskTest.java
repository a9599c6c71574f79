/*
 * Runs SerialIOTask on a one-thread scheduler and waits on the event bus for what it posts. An
 * OfflineMessage is expected when the vehicle HTTP endpoint refuses connections. A
 * ReadPropertyMessageReply is expected when a read command is served by a local MipySidecar.
 * Devices are built from single-quoted JSON templates, and each wait allows 15 s, which covers the
 * task's first tick about 5 s after open.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.ReadPropertyMessageReply;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.MipySidecar;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * ExecuteIOTask as the IO servers run it: a SerialIOTask on a scheduler, its first tick 5 s after open.
 */
class ExecuteIOTaskTest {
    /**
     * A single thread runs the ticks one at a time. shutdownNow after each test stops the task's
     * repeating ticks so they cannot reach into the next test.
     */
    private final ScheduledExecutorService service = Executors.newScheduledThreadPool(1);

    @AfterEach
    void stop() {
        service.shutdownNow();
    }

    /**
     * Splices protocol, expands and one property into a device template, then swaps single quotes
     * for double before parsing, so no value may hold an apostrophe. The template carries no id,
     * so it is set afterwards.
     */
    static Device device(String deviceId, String protocol, String property, String expands) throws Exception {
        String json = "{'name':'m','protocol':" + protocol + ",'expands':" + expands + ",'functions':[],'events':[],'properties':[" + property + "]}";
        Device device = Device.of(new ObjectMapper().readTree(json.replace('\'', '"')));
        device.setDeviceId(deviceId);
        return device;
    }

    @Test
    void unreachableCarGoesOffline() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that was just free, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the vehicle protocol at the closed port; the finally block clears the property so
        // later tests see the default.
        System.setProperty("edgehvac.vehicleApiUrl", "http://127.0.0.1:" + closedPort);
        Device car = device("taskCar", "{'type':'tesla_http','expands':{'token':'tk','carId':'7'}}",
                "{'id':'insideTemp','name':'t','accessMode':'r','remark':'','dataType':{'type':'float','min':'0','max':'50','step':'0.5','unit':''},'expands':{'rFieldName':'inside_temp'}}", "{}");
        CompletableFuture<OfflineMessage> offline = new CompletableFuture<>();
        EventBusUtil.register(new Object() {
            @Subscribe
            public void on(OfflineMessage message) {
                offline.complete(message);
            }
        });
        try {
            new SerialIOTask().setService(service).setMark("tk7").addDevice(car).open();
            assertEquals("taskCar", offline.get(15, TimeUnit.SECONDS).getDeviceId());
            // Checked after the message arrives: by then the device state is already OFFLINE.
            assertEquals(DeviceState.OFFLINE, car.getState());
        } finally {
            System.clearProperty("edgehvac.vehicleApiUrl");
        }
    }

    @Test
    void readCommandOnMipyAnswersWithSidecarValues() throws Exception {
        MipySidecar sidecar = MipySidecar.start(9988, "{\"127.0.0.1\":{\"alarm\":{\"status\":\"off\"},\"light\":{\"is_on\":true,\"brightness\":40,\"rgb\":\"ffffff\"}}}");
        ReallinksEventBus.getProductInfo().setEdge(new RLProductInfo.Edge());
        Device gateway = device("taskGw", "{'type':'mi_py_udp','expands':{'ip':'127.0.0.1','token':'tok'}}",
                "{'id':'brightness','name':'b','accessMode':'rw','remark':'','dataType':{'type':'int','min':'0','max':'100','step':'1','unit':''},'expands':{'sid':'brightness','scalingFactor':1.0}}",
                "{'category':'lumi.gateway'}");
        // Built on the gateway's own protocol object, the command asks only for the brightness
        // property.
        ReadPropertyCommand command = ReadPropertyCommand.of("r1", "taskGw", gateway.getProtocol().get());
        command.addProperty(gateway.getPropertyMetadataWithId("brightness").get());
        CompletableFuture<Map<String, Object>> reply = new CompletableFuture<>();
        EventBusUtil.register(new Object() {
            @Subscribe
            public void on(ReadPropertyMessageReply message) {
                // the task reuses and clears its reply object right after posting
                Map<String, Object> copy = new HashMap<>(message.getProperties());
                // retCode goes into the copy so one map carries both the status and the values.
                copy.put("retCode", message.getRetCode());
                reply.complete(copy);
            }
        });
        try {
            ExecuteIOTask task = new SerialIOTask().setService(service).setMark("127.0.0.1").addDevice(gateway);
            // commands for a device no longer in the task are dropped, and the task goes on
            task.addCommand(ReadPropertyCommand.of("r0", "gone", gateway.getProtocol().get()));
            // Both commands for gone are queued ahead of the real read, so the reply arriving
            // shows the task got past them.
            task.addCommand(WritePropertyCommand.of("w0", "gone", gateway.getProtocol().get()));
            task.addCommand(command);
            task.open();
            Map<String, Object> values = reply.get(15, TimeUnit.SECONDS);
            assertEquals(0, values.get("retCode"));
            // retCode 0 marks success, and 40 equals the sidecar's brightness, since the
            // property's scalingFactor is 1.0.
            assertEquals(40, values.get("brightness"));
        } finally {
            // Stopping the sidecar in finally frees port 9988 even when a wait times out.
            sidecar.stop();
        }
    }
}
