/*
 * Declares paired encrypt and decrypt operations on byte arrays, plus string variants that also
 * take a password hash; every one may throw.
 */
package com.jalnedex.edgehvac.connectors.mqtt.encrypt;

public interface Encrypt {
    byte[] encrypt(byte[] content) throws Exception;

    byte[] decrypt(byte[] content) throws Exception;

    String encrypt(String content, String passwordHash) throws Exception;

    String decrypt(String content, String passwordHash) throws Exception;
}
