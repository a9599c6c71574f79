// Stands in for the vendored serotonin modbus library (not served by any registry): the values to read
// in one go, by key. Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus;

import com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus.locator.BaseLocator;

import java.util.LinkedHashMap;
import java.util.Map;

public class BatchRead<K> {
    private final Map<K, BaseLocator<?>> locators = new LinkedHashMap<>();

    public void addLocator(K id, BaseLocator<?> locator) {
        locators.put(id, locator);
    }

    public Map<K, BaseLocator<?>> getLocators() {
        return locators;
    }
}
