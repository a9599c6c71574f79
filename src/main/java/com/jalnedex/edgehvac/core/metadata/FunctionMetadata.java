/*
 * Metadata for a callable function, with an optional input list and an optional output.
 */
package com.jalnedex.edgehvac.core.metadata;

import java.util.List;

import javax.annotation.Nullable;

public interface FunctionMetadata  extends Metadata {

    @Nullable
    List<Metadata> getInputs();

    @Nullable
    Metadata getOutput();
}
