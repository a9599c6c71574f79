/*
 * Contract for a device protocol: a type id plus free-form settings.
 */
package com.jalnedex.edgehvac.core.metadata;

import java.util.Map;

public interface Protocol {

    String getType();

    Map<String, Object> getExpands();
}
