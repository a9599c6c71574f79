/*
 * Holds a product's configuration as Jackson binds it from JSON: product credentials, devices
 * grouped into seven category lists, and one edge gateway with an optional location. Both of(File)
 * and main bind a whole file into this class through a fresh ObjectMapper. Lombok's @Data and
 * no-argument constructor supply the empty instance and setters that binding fills, and the JSON
 * methods only defer to Jsonable's defaults.
 */
package com.jalnedex.edgehvac.hvac.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RLProductInfo implements Jsonable {

    private String         productId;
    private String         appkey;
    private String         appSecret;
    /**
     * Each category list starts empty, so a category key absent from the JSON leaves an empty list
     * rather than null.
     */
    private List<RLDevice> host         = new ArrayList<>();
    private List<RLDevice> freshAir     = new ArrayList<>();
    private List<RLDevice> heatExchange = new ArrayList<>();
    private List<RLDevice> terminal     = new ArrayList<>();
    private List<RLDevice> other        = new ArrayList<>();
    private List<RLDevice> smartHome    = new ArrayList<>();
    private List<RLDevice> smartCar     = new ArrayList<>();
    private Edge           edge;

    /**
     * Reads a product.json file; read or parse errors are thrown.
     */
    public static RLProductInfo of(File file) throws IOException {
        return new ObjectMapper().readValue(file, RLProductInfo.class);
    }

    /**
     * This override and toJson below add nothing beyond calling the Jsonable default methods.
     */
    @Override
    public <T> T fromJson(String jsonStr, Class<T> type) throws JsonProcessingException {
        return Jsonable.super.fromJson(jsonStr, type);
    }

    @Override
    public <T> String toJson(T type) throws JsonProcessingException {
        return Jsonable.super.toJson(type);
    }

    @Override
    public String toString() {
        return "RLProductInfo{" + "productId='" + productId + '\'' + ", appkey='" + appkey + '\'' + ", appSecret='"
                + appSecret + '\'' + ", host=" + host + ", freshAir=" + freshAir + ", heatExchange=" + heatExchange
                + ", terminal=" + terminal + ", other=" + other + ", smartHome=" + smartHome + ", smartCar=" + smartCar + ", edge=" + edge + '}';
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class RLDevice {

        private String              deviceId;
        private String              deviceName;
        private String              deviceSecret;
        /**
         * expands starts empty and takes any extra per-device keys as untyped values.
         */
        private Map<String, Object> expands = new HashMap<>();
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edge {

        private String              edgeId;
        private String              edgeName;
        /**
         * encrypt and storageTime stay null when the JSON omits them, unlike compress.
         */
        private Boolean             encrypt;
        private Integer             storageTime;
        private String              ip;
        private String              os;
        private String              description;
        /**
         * compress defaults to true unless the JSON sets it.
         */
        private Boolean             compress = true;
        private Map<String, Object> expands  = new HashMap<>();
        private Location            location;
    }

    /**
     * 边缘网关位置（经纬度，度）
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Location {

        private Double longitude;
        private Double latitude;
    }

    /**
     * Reads product.json from the working directory and prints the bound object; read or parse
     * errors are printed here, not rethrown.
     */
    public static void main(String[] args) {
        ObjectMapper objectMapper = new ObjectMapper();
        File file = new File("product.json");
        try {
            RLProductInfo info = objectMapper.readValue(file, RLProductInfo.class);
            System.out.println(info.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
