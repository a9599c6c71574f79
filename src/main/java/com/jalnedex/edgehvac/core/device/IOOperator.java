/*
 * Device I/O contract that each transport operator implements; only the expands accessors are
 * required. openDevice, closeDevice and control do nothing by default and batchRead returns null,
 * so an implementer overrides just what its transport supports.
 */
package com.jalnedex.edgehvac.core.device;

import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;

import java.util.List;
import java.util.Map;

public interface IOOperator  {
      Map<String, Object> getExpands() ;
      void setExpands(Map<String, Object> expands);
     default void openDevice() {

    }

      default void closeDevice() {

    }

     default Object batchRead(Device device, List<PropertyMetadata> propertyMetadataList) throws Exception{

       return null;
    }

     default void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception {

     }
}
