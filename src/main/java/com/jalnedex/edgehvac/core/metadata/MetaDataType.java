/*
 * A type descriptor that validates a value and reports its type name.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface MetaDataType {
    ValidateResult validate(Object value);
    String getType();
}
