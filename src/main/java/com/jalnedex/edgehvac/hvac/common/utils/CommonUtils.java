package com.jalnedex.edgehvac.hvac.common.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.NetUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers; none of them throws a checked exception.
 */
public class CommonUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * The program's home: the working directory, without a trailing slash.
     */
    public static String getProjectPath() {
        return System.getProperty("user.dir");
    }

    /**
     * Null when the file or the key is missing, or the file cannot be read.
     */
    public static String getProperty(String file, String key) {
        return loadProperties(file).getProperty(key);
    }

    /**
     * Creates the file and its folders when missing and keeps the other keys. A failure is
     * logged.
     */
    public static void setProperty(String file, String key, String value) {
        Properties properties = loadProperties(file);
        properties.setProperty(key, value);
        try (Writer writer = Files.newBufferedWriter(FileUtil.touch(file).toPath(), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (Exception e) {
            LOG.error("set property " + key + " of " + file + " failure, exception->", e);
        }
    }

    /**
     * Every key and value of the file; empty when the file is missing or cannot be read.
     */
    public static Map<String, String> getAllProperties(String file) {
        Properties properties = loadProperties(file);
        Map<String, String> result = new LinkedHashMap<>();
        properties.stringPropertyNames().forEach(key -> result.put(key, properties.getProperty(key)));
        return result;
    }

    private static Properties loadProperties(String file) {
        Properties properties = new Properties();
        if (!new File(file).isFile()) {
            return properties;
        }
        try (Reader reader = Files.newBufferedReader(new File(file).toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (Exception e) {
            LOG.error("read properties " + file + " failure, exception->", e);
        }
        return properties;
    }

    /**
     * The exception's full stack trace, with its causes, as text.
     */
    public static String getExceptionAllinformation(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    /**
     * True when current lies in [min, max], both ends included.
     */
    public static boolean rangeInDefined(Integer current, Integer min, Integer max) {
        return current >= min && current <= max;
    }

    /**
     * 露点温度 (Magnus formula) from the temperature in °C and the relative humidity in %.
     */
    public static Float calDewPoint(float tempC, float rh) {
        double a = 17.27;
        double b = 237.7;
        double gamma = a * tempC / (b + tempC) + Math.log(rh / 100.0);
        return (float) (b * gamma / (a - gamma));
    }

    /**
     * This machine's first non-loopback IPv4 address, or 127.0.0.1 when it has none.
     */
    public static String getIpAddress() {
        return NetUtil.getLocalhostStr();
    }
}
