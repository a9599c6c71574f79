package com.jalnedex.edgehvac.core.config;

/**
 * Base of the operators' connection settings, filled from a protocol's expands.
 */
public abstract class DeviceConfig {
}
