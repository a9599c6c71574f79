/*
 * Marker subtype of Metadata for events; it declares no members of its own.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface EventMetadata  extends Metadata {
}
