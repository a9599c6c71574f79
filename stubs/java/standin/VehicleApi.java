// Stands in for the vehicle cloud API (Tesla-like) that the edge gateway's TeslaHttpOperator calls.
// Keeps each car's state in memory; reads return it, commands change it.
//   GET  /api/tapi_car/{carId}/         -> {"response": the car's state} (404 for an unknown car)
//   POST /api/tapi_car/{carId}/{path}/  form-encoded; each form field sets the state field of that name
//        wherever it sits in the state (charge_state, climate_state, ...), kept to that field's JSON type;
//        then the seed's "commands" entry for {path}, if any, sets its fields the same way.
//        -> {"response":{"result":true,"reason":""}}, or result false when nothing in the state changed
//
// Run:  java -cp 'target/classes:target/dependency/*' standin.VehicleApi <port> [seed.json]
// Seed: {"cars": {"42": {"display_name":"car", "charge_state":{"battery_level":80},
//                        "climate_state":{"is_climate_on":false,"driver_temp_setting":21.0,"inside_temp":19.5},
//                        "drive_state":{}, "gui_settings":{"gui_distance_units":"km/hr"}, "vehicle_config":{},
//                        "vehicle_state":{"odometer":100.0,"speed_limit_mode":{},"software_update":{}}}},
//        "commands": {"command/auto_conditioning_start": {"is_climate_on": true},
//                     "command/auto_conditioning_stop": {"is_climate_on": false}}}
package standin;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class VehicleApi {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final HttpServer server;
    private final ObjectNode cars;
    private final JsonNode commands;

    private VehicleApi(HttpServer server, JsonNode seed) {
        this.server = server;
        this.cars = seed.has("cars") ? (ObjectNode) seed.get("cars") : mapper.createObjectNode();
        this.commands = seed.path("commands");
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? mapper.readTree(new File(args[1])).toString() : "{}");
        System.out.println("vehicle api on 127.0.0.1:" + args[0]);
    }

    /**
     * Starts the API in this process on 127.0.0.1:port with the given seed JSON.
     */
    public static VehicleApi start(int port, String seedJson) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VehicleApi api = new VehicleApi(server, mapper.readTree(seedJson));
        server.createContext("/api/tapi_car/", api::handle);
        server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The current state of this car (a live view).
     */
    public synchronized JsonNode car(String carId) {
        return cars.get(carId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/api/tapi_car/".length()).split("/", 2);
        ObjectNode car = (ObjectNode) cars.get(parts[0]);
        ObjectNode reply = mapper.createObjectNode();
        if (car == null) {
            reply.putNull("response").put("error", "not_found");
            send(exchange, 404, reply);
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            reply.set("response", car);
            send(exchange, 200, reply);
            return;
        }
        String path = parts.length > 1 ? parts[1].replaceAll("/$", "") : "";
        boolean changed = false;
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                changed |= set(car, URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        for (Map.Entry<String, JsonNode> field : commands.path(path).properties()) {
            changed |= set(car, field.getKey(), field.getValue().asText());
        }
        reply.putObject("response").put("result", changed).put("reason", changed ? "" : "unknown command " + path);
        send(exchange, 200, reply);
    }

    /**
     * Sets the field of this name in the node or the objects under it, kept to its JSON type.
     */
    private static boolean set(ObjectNode node, String name, String value) {
        boolean changed = false;
        JsonNode old = node.get(name);
        if (old != null && !old.isObject()) {
            if (old.isBoolean()) {
                node.put(name, Boolean.parseBoolean(value));
            } else if (old.isIntegralNumber()) {
                node.put(name, (long) Double.parseDouble(value));
            } else if (old.isNumber()) {
                node.put(name, Double.parseDouble(value));
            } else {
                node.put(name, value);
            }
            changed = true;
        }
        for (JsonNode child : node) {
            if (child.isObject()) {
                changed |= set((ObjectNode) child, name, value);
            }
        }
        return changed;
    }

    private static void send(HttpExchange exchange, int status, JsonNode reply) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
