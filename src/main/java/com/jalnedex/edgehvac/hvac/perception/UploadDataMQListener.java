/*
 * Bridges internal events to MQTT. Each static handler takes exactly one message type, so the
 * event bus picks the handler by the type of the posted object, and a type with no handler here is
 * not uploaded by this class. Every handler runs the same two steps: serialize the message with
 * toJson, passing its own class, then publish the string on the TopicType that belongs to that
 * type. The client is looked up through Mqtt5Client.getInstance on every call, and no state links
 * one call to the next, so the order in which handlers run does not matter.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReadPropertyMessageReply;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.server.mqtt.Mqtt5Client;
import com.jalnedex.edgehvac.core.server.mqtt.TopicType;
import com.jalnedex.edgehvac.hvac.common.message.BusinessMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.DebugMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SmartCarMessageReply;
import com.jalnedex.edgehvac.hvac.common.message.SyncDevicesMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards messages from the event bus to MQTT. Each handler turns its message into JSON and
 * publishes it on a fixed topic through the shared Mqtt5Client. The handlers hold no state, so
 * they are static.
 */
public class UploadDataMQListener {

    /**
     * Shared by all handlers. Only failures are logged; a successful publish leaves no log line.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UploadDataMQListener.class);

    /**
     * Every handler catches any exception and only logs it. A failed serialization or publish
     * drops that one message with no retry, and other handlers still run.
     */
    @Subscribe
    public static void uploadPropertiesDataByChange(ReportPropertyMessage reply) {
        // Serialization sits inside the try, so a message that cannot be turned into JSON is
        // logged and never published.
        try {
            String json = reply.toJson(ReportPropertyMessage.class);
            // Publishing runs only after toJson has returned. Handlers differ only in the class
            // passed to toJson and in this topic constant.
            Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_REPORT,json);
        } catch (Exception e) {
            // The exception is the last argument, so SLF4J prints its stack trace along with the
            // text.
            LOG.error("upload properties data by change, exception->",e);
        }
    }

    /**
     * Read replies use their own topic, separate from change reports, so consumers can tell polled
     * values from pushed ones.
     */
    @Subscribe
    public static void uploadPropertiesDataByRead(ReadPropertyMessageReply reply) {
        try {
            String json = reply.toJson(ReadPropertyMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_READ_REPLY,json);
        } catch (Exception e) {
            LOG.error("upload properties data by read, exception->",e);
        }
    }

    /**
     * Write results get their own topic, so they are published apart from both read replies and
     * change reports.
     */
    @Subscribe
    public static void uploadResultDataByWrite(WritePropertyMessageReply reply) {
        try {
            String json = reply.toJson(WritePropertyMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.PROPERTIES_WRITE_REPLY,json);
        } catch (Exception e) {
            LOG.error("upload properties data by read, exception->",e);
        }
    }

    /**
     * Online and offline go to separate topics, so tracking a device's state needs both.
     */
    @Subscribe
    public static void online(OnlineMessage msg) {
        try {
            String json = msg.toJson(OnlineMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.ONLINE,json);
        } catch (Exception e) {
            LOG.error("upload device online state, exception->",e);
        }
    }

    @Subscribe
    public static void offline(OfflineMessage msg) {
        // Mirrors the online handler step for step; only the class passed to toJson and the topic
        // differ.
        try {
            String json = msg.toJson(OfflineMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.OFFLINE,json);
        } catch (Exception e) {
            LOG.error("upload device offline state, exception->",e);
        }
    }

    /**
     * Stage messages go to SYSTEM_STAGE. The event bus matches on the parameter type, so the
     * method name plays no part in routing.
     */
    @Subscribe
    public static void uploadEvent(SystemStageMessage msg) {
        try {
            String json = msg.toJson(SystemStageMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.SYSTEM_STAGE,json);
        } catch (Exception e) {
            LOG.error("upload event, exception->",e);
        }
    }

    /**
     * Despite its name, this handler fetches nothing: it publishes the sync message on
     * DEVICES_SYNC and returns nothing to the poster.
     */
    @Subscribe
    public static void getSyncDevicesConfig(SyncDevicesMessage msg) {
        try {
            String json = msg.toJson(SyncDevicesMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.DEVICES_SYNC,json);
        } catch (Exception e) {
            LOG.error("upload event, exception->",e);
        }
    }

    /**
     * System state and stage events also use separate topics.
     */
    @Subscribe
    public static void syncSystemState(SystemStateMessage msg) {
        try {
            String json = msg.toJson(SystemStateMessage.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.SYSTEM_STATE,json);
        } catch (Exception e) {
            LOG.error("upload system state, exception->",e);
        }
    }

    /**
     * Business, debug and smart car replies each publish on their own reply topic, so a consumer
     * can subscribe to one kind without receiving the others.
     */
    @Subscribe
    public static void uploadBusinessData(BusinessMessageReply msg) {
        try {
            String json = msg.toJson(BusinessMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.BUSINESS_REPLY,json);
        } catch (Exception e) {
            LOG.error("upload business data, exception->",e);
        }
    }

    @Subscribe
    public static void uploadDebugData(DebugMessageReply msg) {
        try {
            String json = msg.toJson(DebugMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.DEBUG_REPLY,json);
        } catch (Exception e) {
            LOG.error("upload debug data, exception->",e);
        }
    }

    /**
     * Same pattern as the other reply handlers; a failure here affects only this smart car
     * message.
     */
    @Subscribe
    public static void uploadSmartCarData(SmartCarMessageReply msg) {
        try {
            String json = msg.toJson(SmartCarMessageReply.class);
            Mqtt5Client.getInstance().publishMessage(TopicType.SMARTCAR_REPLY,json);
        } catch (Exception e) {
            LOG.error("upload smart car data, exception->",e);
        }
    }

}
