// Stands in for the MIPY sidecar: the local HTTP service on 127.0.0.1:9988 through which the edge
// gateway's MIPYUdpOperator reaches Xiaomi gateways and their sub-devices. Keeps one gateway state per
// ip in memory; reads return it, writes change it.
//   GET  /gateway?ip=..&token=..&excludeSubDevices=false -> {"code":0,"data":{alarm, light, subDevices}}
//   POST /gateway        {"ip","token","method":"set_<field>","params":[v],"func":"alarm|light"} -> data.<func>.<field> = v
//   POST /gateway/{sid}  {"ip","token","method":"set_<prop>","params":[v]} -> the sub-device's props.<prop> = v
//   (a method without the set_ prefix names the field itself; a boolean field takes "on"/"true"/1 as true);
//   an unknown ip or sid, or a body that is not JSON, gives {"code":1,"message":..}
//
// Run:  java -cp 'target/classes:target/dependency/*' standin.MipySidecar [port, default 9988] [seed.json]
// Seed: {"127.0.0.1": {"alarm":{"status":"off"}, "light":{"is_on":false,"brightness":0,"rgb":"ffffff"},
//        "subDevices":[{"sid":"158d0001","props":{"temperature":21.5,"power":"off"}}]}}
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class MipySidecar {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;
    /**
     * ip -> gateway state.
     */
    private final ObjectNode gateways;

    private MipySidecar(HttpServer server, ObjectNode gateways) {
        this.server = server;
        this.gateways = gateways;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9988;
        start(port, args.length > 1 ? mapper.readTree(new File(args[1])).toString() : "{}");
        System.out.println("mipy sidecar on 127.0.0.1:" + port);
    }

    /**
     * Starts the sidecar in this process on 127.0.0.1:port with the given seed JSON.
     */
    public static MipySidecar start(int port, String seedJson) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MipySidecar sidecar = new MipySidecar(server, (ObjectNode) mapper.readTree(seedJson));
        server.createContext("/gateway", sidecar::handle);
        server.start();
        return sidecar;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The current state of the gateway at this ip (a live view).
     */
    public synchronized JsonNode gateway(String ip) {
        return gateways.get(ip);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        ObjectNode reply = mapper.createObjectNode();
        if ("GET".equals(exchange.getRequestMethod())) {
            String query = exchange.getRequestURI().getRawQuery();
            ObjectNode params = mapper.createObjectNode();
            for (String pair : (query == null ? "" : query).split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JsonNode gateway = gateways.get(params.path("ip").asText());
            if (gateway == null) {
                fail(exchange, reply, "device " + params.path("ip").asText() + " unreachable");
                return;
            }
            ObjectNode data = gateway.deepCopy();
            if ("true".equals(params.path("excludeSubDevices").asText())) {
                data.remove("subDevices");
            }
            reply.put("code", 0).set("data", data);
        } else {
            JsonNode body;
            try {
                body = mapper.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                fail(exchange, reply, "body is not JSON");
                return;
            }
            ObjectNode gateway = (ObjectNode) gateways.get(body.path("ip").asText());
            if (gateway == null) {
                fail(exchange, reply, "device " + body.path("ip").asText() + " unreachable");
                return;
            }
            String method = body.path("method").asText();
            String field = method.startsWith("set_") ? method.substring(4) : method;
            String sid = exchange.getRequestURI().getPath().replaceFirst("^/gateway/?", "");
            ObjectNode target = null;
            if (sid.isEmpty()) {
                target = gateway.withObjectProperty(body.path("func").asText());
            } else {
                for (JsonNode subDevice : gateway.path("subDevices")) {
                    if (subDevice.path("sid").asText().equals(sid)) {
                        target = ((ObjectNode) subDevice).withObjectProperty("props");
                    }
                }
            }
            if (target == null) {
                fail(exchange, reply, "sub device " + sid + " not found");
                return;
            }
            JsonNode value = body.path("params").path(0);
            // a boolean field stays boolean: "on", "true" and 1 set it
            if (target.path(field).isBoolean() && !value.isBoolean()) {
                value = BooleanNode.valueOf(value.asText().equals("on") || value.asText().equals("true") || value.asText().equals("1"));
            }
            target.set(field, value);
            reply.put("code", 0).set("data", mapper.createObjectNode());
        }
        send(exchange, reply);
    }

    private static void fail(HttpExchange exchange, ObjectNode reply, String message) throws IOException {
        reply.put("code", 1).put("message", message);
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
