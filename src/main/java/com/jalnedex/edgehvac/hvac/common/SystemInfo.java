/*
 * Constant software type and version identifiers.
 */
package com.jalnedex.edgehvac.hvac.common;

public class SystemInfo {

   public final static String SOFTWARETYPE="EdgeHVAC";
   public final static String SOFTWAREVERSION="1.0.0";
}
