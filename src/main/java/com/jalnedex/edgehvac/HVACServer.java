/*
 * Starts the edge service by creating a blocked thread pool with arguments 10 and "EdgeHVAC", then
 * opening LAN discovery and finally the event bus.
 */
package com.jalnedex.edgehvac;

import com.jalnedex.edgehvac.core.server.discover.UDPDiscover;
import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

public class HVACServer {
    public static void main(String[] args) {

        BlockedThreadPool.createBlockedThreadPool(10, "EdgeHVAC");

        // 局域网搜索发现服务，open 用到上面的线程池
        UDPDiscover.getInstance().open();

        ReallinksEventBus.of().open();
    }
}
