/*
 * Lists the keys used in expands maps. Each constant carries its JSON key string, for example
 * `B.getName()` yields "b", which `getScaleWriteValue` reads as an offset.
 */
package com.jalnedex.edgehvac.core.metadata;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum ExpandType {
     READTYPE("readType")
    ,SYMBOL("symbol")
    ,READFLAG("readFlag")
    ,WRITEFLAG("writeFlag")
    ,REPORTMETHOD("reportMethod")
    ,REGISTERADDRESS("registerAddress")
    ,REGISTERNUMBER("registerNumber")
    ,SWAPBYTE("swapByte")
    ,SWAPORDER("swapOrder")
    ,SCALINGFACTOR("scalingFactor")
    ,B("b")
    ,PATH("path")
    ,OPENPATH("openPath")
    ,CLOSEPATH("closePath")
    ,RFIELDNAME("rFieldName")
    ,WFIELDNAME("wFieldName")
    ;

    /**
     * The exact key string looked up in an expands map.
     */
    String name;
}
