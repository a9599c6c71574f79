/*
 * Supplies Jackson-based JSON conversion defaults: parsing a file or JSON text into a requested
 * type, and pretty-printing the implementing object.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public interface Jsonable {
    /**
     * Creates a new `ObjectMapper` on every call, so no mapper settings are shared between calls.
     */
    default <T> T fromJson(File path,Class<T> type) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        return mapper.readValue(path, type);
    }
    /**
     * Here jsonStr is parsed as JSON text, not as a file path.
     */
    default <T> T fromJson(String jsonStr,Class<T> type) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(jsonStr, type);
    }
    default <T> String toJson(T type) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        // Serializes `this` with indentation. The argument only fixes `T` and is never written.
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);

    }
}
