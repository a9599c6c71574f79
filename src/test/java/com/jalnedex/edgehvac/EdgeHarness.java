package com.jalnedex.edgehvac;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

import standin.CloudPlatform;
import standin.MipySidecar;
import standin.ModbusRtuDevice;
import standin.ModbusTcpDevice;
import standin.TuyaCloud;
import standin.VehicleApi;

/**
 * Runs the whole gateway on this machine for tests: mosquitto, a socat pseudo-terminal pair, the
 * device stand-ins and the cloud stand-in (in this process), and the program itself as a
 * subprocess in a temporary home; every MQTT message under reallinkiot/ is recorded. Fixed
 * addresses are the ones the example bundle (stubs/bundle) names: Modbus TCP 127.0.0.1:15020 (and
 * the powered-down 15021), the serial port /tmp/edgehvac-tty1, the MIPY sidecar 127.0.0.1:9988;
 * the broker, the cloud, the vehicle API and the Tuya cloud take free ports.
 */
public class EdgeHarness implements AutoCloseable {

    public static final Path BUNDLE = Paths.get("stubs/bundle").toAbsolutePath();
    /** the program's end of the serial line: edge commPortId + channel in product.json */
    public static final String TTY = "/tmp/edgehvac-tty1";
    /** the Modbus RTU stand-in's end */
    public static final String TTY_DEVICE = "/tmp/edgehvac-rtu1";

    private final List<Process> processes = new ArrayList<>();
    private final List<String[]> messages = new CopyOnWriteArrayList<>();
    private Path temp;
    private Path home;
    private ModbusTcpDevice tcpDevice;
    private ModbusRtuDevice rtuDevice;
    private MipySidecar mipy;
    private VehicleApi vehicle;
    private TuyaCloud tuya;
    private CloudPlatform cloud;
    private MqttClient watcher;
    private int brokerPort;
    private String[] program;

    public static EdgeHarness start() throws Exception {
        EdgeHarness harness = new EdgeHarness();
        try {
            harness.open();
        } catch (Exception | Error e) {
            harness.close();
            throw e;
        }
        return harness;
    }

    private void open() throws Exception {
        temp = Files.createTempDirectory("edgehvac-e2e");
        home = Files.createDirectories(temp.resolve("home"));

        brokerPort = freePort();
        Path conf = temp.resolve("mosquitto.conf");
        Files.writeString(conf, "listener " + brokerPort + " 127.0.0.1\nallow_anonymous true\n");
        spawn(temp.resolve("mosquitto.log"), null, "mosquitto", "-c", conf.toString());
        waitFor("mosquitto on port " + brokerPort, () -> accepts(brokerPort));

        for (String link : new String[]{TTY, TTY_DEVICE}) {
            if (Files.isSymbolicLink(Paths.get(link))) {
                Files.delete(Paths.get(link));
            }
        }
        spawn(temp.resolve("socat.log"), null, "socat", "-d", "-d",
                "pty,raw,echo=0,link=" + TTY, "pty,raw,echo=0,link=" + TTY_DEVICE);
        waitFor("socat links " + TTY + " and " + TTY_DEVICE, () -> new File(TTY).exists() && new File(TTY_DEVICE).exists());

        Path devices = BUNDLE.resolve("devices");
        tcpDevice = ModbusTcpDevice.start(15020, seed(devices.resolve("modbus-tcp.properties")));
        rtuDevice = ModbusRtuDevice.start(TTY_DEVICE, 9600, seed(devices.resolve("modbus-rtu.properties")));
        mipy = MipySidecar.start(9988, Files.readString(devices.resolve("mipy.json")));
        int vehiclePort = freePort();
        vehicle = VehicleApi.start(vehiclePort, Files.readString(devices.resolve("vehicle.json")));
        int tuyaPort = freePort();
        tuya = TuyaCloud.start(tuyaPort, Files.readString(devices.resolve("tuya.json")));

        watcher = new MqttClient("tcp://127.0.0.1:" + brokerPort, "edgehvac_test_watcher", new MemoryPersistence());
        watcher.setCallback(new MqttCallback() {
            @Override
            public void disconnected(MqttDisconnectResponse disconnectResponse) {}
            @Override
            public void mqttErrorOccurred(MqttException exception) {}
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                messages.add(new String[]{topic, compact(new String(message.getPayload(), StandardCharsets.UTF_8))});
            }
            @Override
            public void deliveryComplete(IMqttToken token) {}
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {}
            @Override
            public void authPacketArrived(int reasonCode, MqttProperties properties) {}
        });
        watcher.connect(new MqttConnectionOptions());
        watcher.subscribe("reallinkiot/#", 0);

        int cloudPort = freePort();
        cloud = CloudPlatform.of(cloudPort, brokerPort, BUNDLE.toFile()).start();

        String domain = "http://127.0.0.1:" + cloudPort;
        Files.writeString(home.resolve("baseconfig.json"), new ObjectMapper().createObjectNode()
                .put("domain", domain).put("modelUrl", domain + "/jsons/").toString());
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        program = new String[]{java, "-cp", classpath,
                "-Dedgehvac.vehicleApiUrl=http://127.0.0.1:" + vehiclePort,
                "-Dedgehvac.tuyaApiUrl=http://127.0.0.1:" + tuyaPort,
                "com.jalnedex.edgehvac.HVACServer"};
        spawn(home.resolve("program.log"), home.toFile(), program);
    }

    /** the program's home folder (its working directory) */
    public Path home() {
        return home;
    }

    public CloudPlatform cloud() {
        return cloud;
    }

    public ModbusTcpDevice tcpDevice() {
        return tcpDevice;
    }

    public ModbusRtuDevice rtuDevice() {
        return rtuDevice;
    }

    public MipySidecar mipy() {
        return mipy;
    }

    public VehicleApi vehicle() {
        return vehicle;
    }

    public TuyaCloud tuya() {
        return tuya;
    }

    /**
     * The edge id E in the program's topics, taken from the first message it published under
     * reallinkiot/edge/E/.
     */
    public String edgeId(long seconds) {
        return await("system/stage", seconds)[0].split("/")[2];
    }

    /**
     * Waits for a message (one seen since start, or a new one) whose topic ends with "/" +
     * topicSuffix and whose body contains every one of bodyParts; returns {topic, body}. Fails with
     * what was seen and the end of the program's log when none comes within the given seconds.
     */
    public String[] await(String topicSuffix, long seconds, String... bodyParts) {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            for (String[] message : messages) {
                if (message[0].endsWith("/" + topicSuffix) && Stream.of(bodyParts).allMatch(message[1]::contains)) {
                    return message;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no message on .../" + topicSuffix + " containing " + String.join(" and ", bodyParts) + " within "
                        + seconds + " s; " + messages.size() + " seen, last: "
                        + (messages.isEmpty() ? "-" : String.join(" ", messages.get(messages.size() - 1)))
                        + "\nprogram log (end):\n" + logTail(40));
            }
            sleep(200);
        }
    }

    public void publish(String topic, String body) throws MqttException {
        watcher.publish(topic, body.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** drops the messages recorded so far, so the next await sees only newer ones */
    public void forget() {
        messages.clear();
    }

    /** whether a message recorded so far matches as in await */
    public boolean seen(String topicSuffix, String... bodyParts) {
        return messages.stream().anyMatch(m -> m[0].endsWith("/" + topicSuffix) && Stream.of(bodyParts).allMatch(m[1]::contains));
    }

    /** stops the program (the last process started) and starts it again in the same home; forgets the messages */
    public void restart() throws IOException {
        stop(processes.remove(processes.size() - 1));
        forget();
        spawn(home.resolve("program.log"), home.toFile(), program);
    }

    /**
     * Restarts the program while its baseconfig.json names a cloud that hands out a broker port
     * nothing listens on, and names the real cloud again after the given seconds.
     */
    public void restartWithBrokerUnreachable(long seconds) throws Exception {
        Path baseconfig = home.resolve("baseconfig.json");
        String real = Files.readString(baseconfig);
        int closed = freePort();
        byte[] config = ("{\"code\":0,\"data\":{\"serverUrl\":\"tcp://127.0.0.1\",\"port\":\"" + closed
                + "\",\"secret\":\"s\",\"ts\":\"1\"}}").getBytes(StandardCharsets.UTF_8);
        HttpServer wrong = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wrong.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, config.length);
            exchange.getResponseBody().write(config);
            exchange.close();
        });
        wrong.start();
        try {
            Files.writeString(baseconfig, new ObjectMapper().createObjectNode()
                    .put("domain", "http://127.0.0.1:" + wrong.getAddress().getPort()).toString());
            restart();
            sleep(seconds * 1000);
        } finally {
            Files.writeString(baseconfig, real);
            wrong.stop(0);
        }
    }

    /**
     * Stops mosquitto (the first process started), keeps it down 4 s, past the program's first
     * reconnect attempts (1 s, then 2 s apart), starts it again on the same port and reconnects the
     * recorder before the program's next attempt; forgets the messages.
     */
    public void restartBroker() throws Exception {
        stop(processes.get(0));
        forget();
        sleep(4000);
        spawn(temp.resolve("mosquitto.log"), null, "mosquitto", "-c", temp.resolve("mosquitto.conf").toString());
        processes.set(0, processes.remove(processes.size() - 1));
        waitFor("mosquitto on port " + brokerPort, () -> accepts(brokerPort));
        watcher.connect(new MqttConnectionOptions());
        watcher.subscribe("reallinkiot/#", 0);
    }

    public String logTail(int lines) {
        try {
            List<String> all = Files.readAllLines(home.resolve("program.log"), StandardCharsets.UTF_8);
            return String.join("\n", all.subList(Math.max(0, all.size() - lines), all.size()));
        } catch (IOException e) {
            return e.toString();
        }
    }

    @Override
    public void close() {
        // the program first, so it does not log the hosts going away
        for (int i = processes.size() - 1; i >= 0; i--) {
            stop(processes.get(i));
        }
        if (cloud != null) {
            cloud.stop();
        }
        try {
            if (watcher != null && watcher.isConnected()) {
                watcher.disconnect();
            }
        } catch (MqttException ignored) {
        }
        if (tcpDevice != null) {
            tcpDevice.stop();
        }
        if (rtuDevice != null) {
            rtuDevice.stop();
        }
        if (mipy != null) {
            mipy.stop();
        }
        if (vehicle != null) {
            vehicle.stop();
        }
        if (tuya != null) {
            tuya.stop();
        }
        if (temp != null) {
            try (Stream<Path> files = Files.walk(temp)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The program pretty-prints its JSON; bodies are kept compact so they can be matched as
     * "key":value.
     */
    private static String compact(String body) {
        try {
            return new ObjectMapper().readTree(body).toString();
        } catch (IOException e) {
            return body;
        }
    }

    private void spawn(Path log, File dir, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
        if (dir != null) {
            builder.directory(dir);
        }
        processes.add(builder.start());
    }

    private static void stop(Process process) {
        process.destroy();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Properties seed(Path file) throws IOException {
        Properties seed = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            seed.load(reader);
        }
        return seed;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void waitFor(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("not up within 10 s: " + what);
            }
            sleep(100);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
