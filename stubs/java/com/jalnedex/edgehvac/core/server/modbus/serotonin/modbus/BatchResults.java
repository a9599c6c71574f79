// Stands in for the vendored serotonin modbus library (not served by any registry): the values a batch
// read got, by key. Own code written from the project's callers.
package com.jalnedex.edgehvac.core.server.modbus.serotonin.modbus;

import java.util.HashMap;
import java.util.Map;

public class BatchResults<K> {
    private final Map<K, Object> data = new HashMap<>();

    public void addResult(K key, Object value) {
        data.put(key, value);
    }

    public Object getValue(K key) {
        return data.get(key);
    }
}
