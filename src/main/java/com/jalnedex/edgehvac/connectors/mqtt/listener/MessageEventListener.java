/*
 * Listener for each message read from a Netty channel; msg arrives as an untyped Object and the
 * answer is an EventBehavior.
 */
package com.jalnedex.edgehvac.connectors.mqtt.listener;

import com.jalnedex.edgehvac.connectors.mqtt.service.WrappedChannel;

import io.netty.channel.ChannelHandlerContext;

import java.util.EventListener;

public interface MessageEventListener extends EventListener {

    EventBehavior channelRead(final ChannelHandlerContext ctx, WrappedChannel wrappedChannel, final Object msg);
}
