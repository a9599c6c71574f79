/*
 * Contract for reversible byte-array compression, where both directions may fail with IOException.
 */
package com.jalnedex.edgehvac.connectors.mqtt.compression;

import java.io.IOException;

public interface Compression {
    public byte[] compress(byte[] arr) throws IOException;

    public byte[] decompress(byte[] arr) throws IOException;
}
