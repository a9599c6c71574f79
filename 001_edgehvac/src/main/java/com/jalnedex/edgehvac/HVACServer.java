package com.jalnedex.edgehvac;

import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

public class HVACServer {
    public static void main(String[] args) {

        // A pool of 10 threads named EdgeHVAC is created before the event bus is opened.
        BlockedThreadPool.createBlockedThreadPool(10, "EdgeHVAC");



        ReallinksEventBus.of().open();
    }
}
