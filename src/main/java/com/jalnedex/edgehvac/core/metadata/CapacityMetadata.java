/*
 * Describes a bit field inside a property value. `getScaleWriteValue` reads its start bit, width
 * and scaling factor.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface CapacityMetadata  extends Metadata {

    Integer getBitStart();

    Integer getBitNum();

    Boolean getSwapByte();

    Boolean getSwapOrder();
    Double getScalingFactor();

    MetaDataType getMetaDataType();
}
