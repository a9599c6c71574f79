/*
 * Common id, name, remark and expands-map accessors. The name and remark setters default to doing
 * nothing, so implementations must override them for those values to be stored.
 */
package com.jalnedex.edgehvac.core.metadata;

import java.util.Map;

public interface Metadata {

    String getId();

    String getName();

    String getRemark();

    Map<String, Object> getExpands();

    default void setName(String name) {

    }

    default void setRemark(String remark) {

    }

}
