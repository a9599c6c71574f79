package com.jalnedex.edgehvac.core.metadata;

/**
 * A device's transport protocol; Jsonable so it can be logged as JSON.
 */
public interface DeviceProtocol extends Protocol, Jsonable {
}
