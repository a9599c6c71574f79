/*
 * Listener called when a Netty channel raises a Throwable, given the context and WrappedChannel,
 * and answering with an EventBehavior.
 */
package com.jalnedex.edgehvac.connectors.mqtt.listener;

import com.jalnedex.edgehvac.connectors.mqtt.service.WrappedChannel;

import io.netty.channel.ChannelHandlerContext;

import java.util.EventListener;

public interface ExceptionEventListener extends EventListener {

    EventBehavior exceptionCaught(final ChannelHandlerContext ctx, WrappedChannel wrappedChannel, final Throwable c);
}
