/*
 * Hooks for a Netty channel becoming active or inactive, each given the handler context and a
 * WrappedChannel and answering with an EventBehavior for the caller.
 */
package com.jalnedex.edgehvac.connectors.mqtt.listener;

import com.jalnedex.edgehvac.connectors.mqtt.service.WrappedChannel;

import io.netty.channel.ChannelHandlerContext;

import java.util.EventListener;

public interface ChannelEventListener extends EventListener {

    EventBehavior channelActive(final ChannelHandlerContext ctx, WrappedChannel channel);

    EventBehavior channelInactive(final ChannelHandlerContext ctx, WrappedChannel channel);
}
