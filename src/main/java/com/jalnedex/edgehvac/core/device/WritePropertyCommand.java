/*
 * Describes a write to a device property: of fills the inherited message id, device id and
 * protocol, and capabilityId, when needed, is set afterwards through its setter.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.Protocol;

import lombok.Getter;
import lombok.Setter;

public class WritePropertyCommand extends CommonCommand
{
    /**
     * The capability written, from a "property-capability" key; null writes the whole property.
     */
    @Getter
    @Setter
    private String capabilityId;

    /**
     * Private, so instances come only from of.
     */
    private WritePropertyCommand() {
    }

    public static WritePropertyCommand of(String messageId, String deviceId, Protocol protocol)
    {
        WritePropertyCommand command = new WritePropertyCommand();
        command.messageId = messageId;
        command.deviceId = deviceId;
        command.protocol = protocol;
        return command;
    }
}
