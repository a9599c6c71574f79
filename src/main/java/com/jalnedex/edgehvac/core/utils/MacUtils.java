package com.jalnedex.edgehvac.core.utils;

import java.net.NetworkInterface;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MacUtils.class);

    /**
     * The MAC of the named interface as lower-case hex pairs joined by ':', or null when there is
     * no such interface or it has no MAC. Never throws.
     */
    public static String getMacAddress(String ifName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(ifName);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringJoiner joiner = new StringJoiner(":");
            for (byte b : mac) {
                joiner.add(String.format("%02x", b));
            }
            return joiner.toString();
        } catch (Exception e) {
            LOG.error("get mac address of " + ifName + " failure, exception->", e);
            return null;
        }
    }
}
