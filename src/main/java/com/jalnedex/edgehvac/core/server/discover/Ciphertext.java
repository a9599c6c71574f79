/*
 * Builds and parses the short "header:value" texts used for discovery: a request carrying a reply
 * port and a response carrying a serial.
 */
package com.jalnedex.edgehvac.core.server.discover;

public class Ciphertext {
    
    private static final String SN_HEADER = "id";
    private static final String PORT_HEADER = "port";

    public static String buildWithPort(int port) {
        return PORT_HEADER + ":" + port;
    }

    /**
     * Skips the header plus one separator character and parses the rest, so "port:8090" gives
     * 8090; non-numeric text, 0 or values above 65535 give -1.
     */
    public static int parsePort(String data) {
        if (data.startsWith(PORT_HEADER) && data.length() > PORT_HEADER.length() + 1) {
            try {
                int port = Integer.parseInt(data.substring(PORT_HEADER.length() + 1));
                if (port > 0 && port <= 0xFFFF) {
                    return port;
                }
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public static String buildWithSn(String sn) {
        return SN_HEADER + ":" + sn;
    }

    public static String parseSn(String data) {
        if (data.startsWith(SN_HEADER) && data.length() > SN_HEADER.length()) {
            return data.substring(SN_HEADER.length() + 1);
        }
        return null;
    }
}
