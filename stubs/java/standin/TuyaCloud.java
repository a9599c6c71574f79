// Stands in for the Tuya cloud's open HTTP API as the edge gateway's TuyaHttpOperator calls it. Checks
// each request's HMAC-SHA256 signature against the client's secret, hands out access tokens, and keeps
// each device's status (code -> value) in memory; reads return it, commands change it.
//   GET  /v1.0/token?grant_type=1          -> {"success":true,"result":{"access_token","expire_time":7200,...}}
//   GET  /v1.0/devices/{id}/status         -> {"success":true,"result":[{"code":..,"value":..},...]}
//   POST /v1.0/devices/{id}/commands  {"commands":[{"code":..,"value":..}]} -> {"success":true,"result":true}
//   failures: {"success":false,"code":..,"msg":..} (1004 sign invalid, 1010 token invalid, 2009 device not found)
// Signature: sign = upper hex HMAC-SHA256(secret, client_id [+ access_token] + t + stringToSign),
// stringToSign = method \n sha256-hex(body) \n \n path-with-query (headers client_id, t, sign, sign_method, access_token).
//
// Run:  java -cp 'target/classes:target/dependency/*' standin.TuyaCloud <port> [seed.json]
// Seed: {"clients": {"myClientId": "mySecret"}, "devices": {"d1": {"switch": true, "temp_set": 22}}}
package standin;

import cn.hutool.crypto.SecureUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class TuyaCloud {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;
    private final JsonNode clients;
    private final ObjectNode devices;
    /**
     * access token -> client id.
     */
    private final Map<String, String> tokens = new HashMap<>();

    private TuyaCloud(HttpServer server, JsonNode seed) {
        this.server = server;
        this.clients = seed.path("clients");
        this.devices = seed.has("devices") ? (ObjectNode) seed.get("devices") : mapper.createObjectNode();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? mapper.readTree(new File(args[1])).toString() : "{}");
        System.out.println("tuya cloud on 127.0.0.1:" + args[0]);
    }

    /**
     * Starts the cloud in this process on 127.0.0.1:port with the given seed JSON.
     */
    public static TuyaCloud start(int port, String seedJson) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        TuyaCloud cloud = new TuyaCloud(server, mapper.readTree(seedJson));
        server.createContext("/v1.0/", cloud::handle);
        server.start();
        return cloud;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The current status of this device, code -> value (a live view).
     */
    public synchronized JsonNode device(String deviceId) {
        return devices.get(deviceId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String url = exchange.getRequestURI().getRawQuery() == null ? path : path + "?" + exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String clientId = Objects.toString(exchange.getRequestHeaders().getFirst("client_id"), "");
        String token = Objects.toString(exchange.getRequestHeaders().getFirst("access_token"), "");
        String nonce = Objects.toString(exchange.getRequestHeaders().getFirst("nonce"), "");
        String t = exchange.getRequestHeaders().getFirst("t");
        String secret = clients.path(clientId).asText(null);
        String stringToSign = method + "\n" + SecureUtil.sha256(body) + "\n\n" + url;
        ObjectNode reply = mapper.createObjectNode();
        if (secret == null || t == null || !SecureUtil.hmacSha256(secret).digestHex(clientId + token + t + nonce + stringToSign).toUpperCase().equals(exchange.getRequestHeaders().getFirst("sign"))) {
            send(exchange, reply.put("success", false).put("code", 1004).put("msg", "sign invalid"));
            return;
        }
        if (path.equals("/v1.0/token")) {
            String newToken = UUID.randomUUID().toString().replace("-", "");
            tokens.put(newToken, clientId);
            reply.put("success", true).putObject("result").put("access_token", newToken).put("expire_time", 7200)
                    .put("refresh_token", UUID.randomUUID().toString().replace("-", "")).put("uid", clientId);
        } else if (!clientId.equals(tokens.get(token))) {
            reply.put("success", false).put("code", 1010).put("msg", "token invalid");
        } else {
            String[] parts = path.split("/");
            ObjectNode device = parts.length == 5 ? (ObjectNode) devices.get(parts[3]) : null;
            if (device == null) {
                reply.put("success", false).put("code", 2009).put("msg", "device not found");
            } else if (parts[4].equals("status") && "GET".equals(method)) {
                reply.put("success", true);
                device.properties().forEach(dp -> reply.withArrayProperty("result").addObject().put("code", dp.getKey()).set("value", dp.getValue()));
            } else {
                for (JsonNode command : mapper.readTree(body).path("commands")) {
                    device.set(command.path("code").asText(), command.path("value"));
                }
                reply.put("success", true).put("result", true);
            }
        }
        reply.put("t", System.currentTimeMillis());
        send(exchange, reply);
    }

    private static void send(HttpExchange exchange, JsonNode reply) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
