package com.jalnedex.edgehvac.core.utils;

import com.google.common.eventbus.EventBus;

/**
 * The program's one event bus. It is synchronous: post returns after every subscriber has run, so
 * a poster may reuse the posted object right after.
 */
public class EventBusUtil {

    private static final EventBus EVENT_BUS = new EventBus("EdgeHVAC");

    public static void register(Object subscriber) {
        EVENT_BUS.register(subscriber);
    }

    public static void post(Object event) {
        EVENT_BUS.post(event);
    }
}
