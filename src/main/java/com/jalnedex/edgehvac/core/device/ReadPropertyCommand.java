/*
 * Command asking for a device's properties to be read; instances come only from the two static of
 * factories, since the constructor is private.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.Protocol;

public class ReadPropertyCommand extends CommonCommand
{
    private ReadPropertyCommand() {
    }

    /**
     * Sets only messageId, deviceId and protocol; properties and expands keep whatever the
     * inherited fields start with.
     */
    public static ReadPropertyCommand of(String messageId, String deviceId, Protocol protocol)
    {
        ReadPropertyCommand command = new ReadPropertyCommand();
        command.messageId = messageId;
        command.deviceId = deviceId;
        command.protocol = protocol;
        return command;
    }

    /**
     * Returns a command whose identifying fields are all unset.
     */
    public static ReadPropertyCommand of()
    {
        return new ReadPropertyCommand();
    }

    @Override
    public String toString() {
        return "ReadPropertyCommand{" +
                "protocol=" + protocol +
                ", properties=" + properties +
                ", expands=" + expands +
                ", messageId='" + messageId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
