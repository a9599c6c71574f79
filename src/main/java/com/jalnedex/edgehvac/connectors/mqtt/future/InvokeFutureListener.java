/*
 * Callback run with an InvokeFuture once its operation finishes; it may throw any exception.
 */
package com.jalnedex.edgehvac.connectors.mqtt.future;

public interface InvokeFutureListener {
	void operationComplete(final InvokeFuture f) throws Exception;
}
