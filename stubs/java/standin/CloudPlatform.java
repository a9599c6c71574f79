/*
 * Stand-in for the cloud platform the gateway talks to, for runs on this machine only (127.0.0.1):
 * its HTTP API (GET /platform/auth/getMqttConfig, the product zip, the model JSON downloads under
 * /jsons/) and its side of the device sync over MQTT (it answers every
 * reallinkiot/edge/<E>/devices/sync with the zip address on .../devices/sync/reply).
 *
 * The bundle folder holds product.json, businessconfig.properties and the model JSONs; every
 * regular file at its top level goes into product.zip, built at start. Model JSONs in its jsons/
 * sub-folder are left out of the zip and can only be had through /jsons/<modelId>.json.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudPlatform {

    private static final Logger LOG = LoggerFactory.getLogger(CloudPlatform.class);

    private static final String HOST = "127.0.0.1";
    private static final String SYNC_TOPIC = "reallinkiot/edge/+/devices/sync";

    private final ObjectMapper mapper = new ObjectMapper();
    private final int httpPort;
    private final int brokerPort;
    private final File bundle;

    /** edgeNo -> the MQTT secret handed out to it; kept so an edge gets the same secret each time */
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** every HTTP path answered with 200, in order */
    private final List<String> served = new CopyOnWriteArrayList<>();

    /** replies are published off the Paho callback thread, which must not wait on its own publish */
    private final ExecutorService replies = Executors.newSingleThreadExecutor();

    private byte[] zip;
    private HttpServer server;
    private MqttClient client;

    private CloudPlatform(int httpPort, int brokerPort, File bundle) {
        this.httpPort = httpPort;
        this.brokerPort = brokerPort;
        this.bundle = bundle;
    }

    public static CloudPlatform of(int httpPort, int brokerPort, File bundle) {
        return new CloudPlatform(httpPort, brokerPort, bundle);
    }

    /**
     * Builds the zip, opens the HTTP server and subscribes to the edges' sync requests. The broker
     * must be up already.
     */
    public CloudPlatform start() throws IOException, MqttException {
        zip = zipBundle();
        server = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        server.createContext("/", this::handle);
        server.start();

        client = new MqttClient("tcp://" + HOST + ":" + brokerPort, "cloud_standin_" + httpPort, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void disconnected(MqttDisconnectResponse disconnectResponse) {}
            @Override
            public void mqttErrorOccurred(MqttException exception) {}
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // reallinkiot/edge/<E>/devices/sync
                String edgeId = topic.split("/")[2];
                replies.submit(() -> replySync(edgeId));
            }
            @Override
            public void deliveryComplete(IMqttToken token) {}
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // clean start: after a reconnect the broker has forgotten the subscription
                if (reconnect) {
                    try {
                        client.subscribe(SYNC_TOPIC, 1);
                    } catch (MqttException e) {
                        LOG.error("subscribe again after reconnect failure, exception->", e);
                    }
                }
            }
            @Override
            public void authPacketArrived(int reasonCode, MqttProperties properties) {}
        });
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setCleanStart(true);
        options.setAutomaticReconnect(true);
        client.connect(options);
        client.subscribe(SYNC_TOPIC, 1);
        LOG.info("cloud stand-in on http://" + HOST + ":" + httpPort + ", broker port " + brokerPort + ", bundle " + bundle);
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
            if (client != null) {
                client.close();
            }
        } catch (MqttException e) {
            LOG.error("close cloud mqtt client, exception->", e);
        }
        replies.shutdownNow();
    }

    public List<String> getServed() {
        return served;
    }

    public String getZipUrl() {
        return "http://" + HOST + ":" + httpPort + "/product.zip";
    }

    private void replySync(String edgeId) {
        try {
            ObjectNode body = mapper.createObjectNode();
            body.put("zipUrl", getZipUrl());
            MqttMessage message = new MqttMessage(mapper.writeValueAsBytes(body));
            message.setQos(1);
            client.publish("reallinkiot/edge/" + edgeId + "/devices/sync/reply", message);
            LOG.info("devices sync reply to edge->" + edgeId);
        } catch (Exception e) {
            LOG.error("devices sync reply failure, exception->", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        try {
            if (path.equals("/platform/auth/getMqttConfig")) {
                String edgeNo = query(uri, "edgeNo");
                ObjectNode root = mapper.createObjectNode();
                if (edgeNo == null || edgeNo.isEmpty()) {
                    root.put("code", 1);
                    root.put("msg", "edgeNo required");
                } else {
                    ObjectNode data = root.putObject("data");
                    data.put("serverUrl", "tcp://" + HOST);
                    data.put("port", String.valueOf(brokerPort));
                    data.put("secret", secrets.computeIfAbsent(edgeNo, k -> UUID.randomUUID().toString().replace("-", "")));
                    data.put("ts", String.valueOf(System.currentTimeMillis()));
                    root.put("code", 0);
                }
                send(exchange, 200, "application/json", mapper.writeValueAsBytes(root));
            } else if (path.equals("/product.zip")) {
                send(exchange, 200, "application/zip", zip);
            } else if (path.matches("/jsons/[A-Za-z0-9_.-]+\\.json")) {
                String name = path.substring("/jsons/".length());
                File file = new File(bundle, name);
                if (!file.isFile()) {
                    file = new File(new File(bundle, "jsons"), name);
                }
                if (file.isFile()) {
                    send(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOG.error("handle " + path + " failure, exception->", e);
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (code == 200) {
            served.add(exchange.getRequestURI().getPath());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String query(URI uri, String key) {
        String raw = uri.getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            if (k.equals(key)) {
                return i < 0 ? "" : java.net.URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Zips the regular files at the top of the bundle folder; sub-folders (jsons/, devices/) stay
     * out.
     */
    private byte[] zipBundle() throws IOException {
        File[] files = bundle.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            throw new IOException("empty bundle folder: " + bundle);
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Arguments: http port, broker port, bundle folder. Runs until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: CloudPlatform <http port> <broker port> <bundle folder>");
            System.exit(2);
        }
        CloudPlatform cloud = CloudPlatform.of(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2])).start();
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        Thread.currentThread().join();
    }
}
