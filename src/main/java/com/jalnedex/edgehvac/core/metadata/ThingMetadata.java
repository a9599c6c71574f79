/*
 * Describes a device model through its properties, functions, events and protocol.
 */
package com.jalnedex.edgehvac.core.metadata;

import java.util.List;

public interface ThingMetadata extends Metadata, Jsonable {

    List<PropertyMetadata> getProperties();

    List<FunctionMetadata> getFunctions();

    List<EventMetadata> getEvents();

    Protocol getProtocol();
}
