/*
 * Holds one shared MQTT v5 connection for the edge node and routes messages both ways through it.
 * Callers configure it through the chained setters, then call open(), which connects with clean
 * start and automatic reconnect, resubscribes the inbound topics on every connect and starts a
 * background publish loop. publishMessage only queues a Content, and that loop takes the queued
 * items off in arrival order. For each one it builds the topic from a prefix, the edge id and the
 * TopicType suffix, and publishes it. Incoming messages and connect events are passed on to the
 * MqttCallback given through setCallback.
 */
package com.jalnedex.edgehvac.core.server.mqtt;

import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.MqttSubscription;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT协议消息收发客户端工具类
 */
public class Mqtt5Client {

    private static final Logger LOG = LoggerFactory.getLogger(Mqtt5Client.class);
    /**
     * Volatile so that the double-checked locking in getInstance never hands a half-built instance
     * to another thread.
     */
    private static volatile Mqtt5Client instance = null;
    /**
     * broker, port, clientid, username and password stay empty strings until their setters run,
     * and only open() reads them, so a change made after open() takes effect on the next open().
     */
    private String broker = "";
    private String port = "";
    private String clientid = "";
    private String username = "";
    private String password = "";
    /**
     * Read on every publish, subscribe and unsubscribe as the segment after the prefix; an empty
     * id yields topics such as "reallinkiot/devices//online".
     */
    private String edgeId = "";
    private final String devicesTopic = "reallinkiot/devices/";
    private final String edgeTopic = "reallinkiot/edge/";
    /**
     * Attached as MQTT v5 user properties to each outgoing message, but only when the list is
     * non-empty.
     */
    private final List<UserProperty> userPropertys = new ArrayList<>();
    private MqttClient client = null;
    private MqttCallback callback = null;
    /**
     * Outgoing queue: publishMessage adds at the tail, and the loop in startTask removes from the
     * head, so messages go out in the order they were queued, with no locking between the two
     * threads.
     */
    private final ConcurrentLinkedDeque<Content> contents = new ConcurrentLinkedDeque<>();

    /**
     * One queued outgoing message: the type that selects the topic, and the text body that is sent
     * as UTF-8. Lombok generates the accessors, toString and the all-fields constructor that
     * publishMessage uses.
     */
    @Data
    @AllArgsConstructor
    public static class Content {
        private TopicType type;
        private String content;
    }

    private Mqtt5Client(){}

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from creating two clients.
     */
    public static Mqtt5Client getInstance() {
        if(null == instance) {
            synchronized(Mqtt5Client.class) {
                if(null == instance) {
                    instance = new Mqtt5Client();
                }
            }
        }
        return instance;
    }

    public Mqtt5Client setBroker(String broker) {
        this.broker = broker;
        return this;
    }

    public Mqtt5Client setPort(String port) {
        this.port = port;
        return this;
    }

    public Mqtt5Client setClientid(String clientid) {
        this.clientid = clientid;
        return this;
    }

    public Mqtt5Client setUsername(String username) {
        this.username = username;
        return this;
    }

    public Mqtt5Client setPassword(String password) {
        this.password = password;
        return this;
    }

    public Mqtt5Client setCallback(MqttCallback callback) {
        this.callback = callback;
        return this;
    }

    public Mqtt5Client setEdgeId(String edgeId) {
        this.edgeId = edgeId;
        return this;
    }

    public void open() throws MqttException{
        MemoryPersistence persistence = new MemoryPersistence();
        client = new MqttClient(broker + ":" + port, clientid, persistence);
        MqttConnectionOptions connOpts = new MqttConnectionOptions();
        connOpts.setCleanStart(true);
        connOpts.setAutomaticReconnect(true);
        connOpts.setKeepAliveInterval(60);
        connOpts.setUserName(username);
        connOpts.setPassword(password.getBytes());

        // Registered before connecting so that messageArrived and connectComplete also cover the
        // very first connection; disconnect, error, delivery and auth events are ignored.
        client.setCallback(new org.eclipse.paho.mqttv5.client.MqttCallback() {
            @Override
            public void disconnected(MqttDisconnectResponse disconnectResponse) {}
            @Override
            public void mqttErrorOccurred(MqttException exception) {}
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload becomes text through MqttMessage.toString; with no callback set,
                // incoming messages are dropped.
                if(callback != null) {
                    callback.onRecMqttMessage(topic, message.toString());
                }
            }
            @Override
            public void deliveryComplete(IMqttToken token) {}
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Runs on the first connect and on every automatic reconnect. With clean start the
                // broker keeps no session, so the seven inbound topics are unsubscribed and
                // subscribed again each time. An exception skips the remaining topics and is only
                // printed, but the callback below is still notified.
                try {
                    unsubscribeTopic(TopicType.PROPERTIES_WRITE);
                    unsubscribeTopic(TopicType.PROPERTIES_READ);
                    unsubscribeTopic(TopicType.FUNCTION_INVOKE);
                    unsubscribeTopic(TopicType.DEVICES_SYNC_REPLY);
                    unsubscribeTopic(TopicType.BUSINESS);
                    unsubscribeTopic(TopicType.DEBUG);
                    unsubscribeTopic(TopicType.SMARTCAR);
                    subscribeTopic(TopicType.PROPERTIES_WRITE);
                    subscribeTopic(TopicType.PROPERTIES_READ);
                    subscribeTopic(TopicType.FUNCTION_INVOKE);
                    subscribeTopic(TopicType.DEVICES_SYNC_REPLY);
                    subscribeTopic(TopicType.BUSINESS);
                    subscribeTopic(TopicType.DEBUG);
                    subscribeTopic(TopicType.SMARTCAR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(callback != null) {
                    callback.connectComplete(reconnect, serverURI);
                }
            }
            @Override
            public void authPacketArrived(int reasonCode, MqttProperties properties) {
            }
        });
        // Limits to five the QoS 1 and QoS 2 messages the broker may have in flight to this client
        // before they are acknowledged.
        connOpts.setReceiveMaximum(5);
        IMqttToken iMqttToken = client.connectWithResult(connOpts);
        LOG.info("broker: "+broker+" Connected");
        // The response properties reflect what the broker advertised when it accepted the
        // connection; these lines only log them.
        LOG.info("broker available ability, retain is available: " + iMqttToken.getResponseProperties().isRetainAvailable());
        LOG.info("broker available ability, shared subscription is available: " + iMqttToken.getResponseProperties().isSharedSubscriptionAvailable());

        // The publish loop starts only after a successful connect; if connectWithResult throws, no
        // loop is submitted.
        startTask();
    }

    /**
     * Submits an endless drain loop to the blocked thread pool. Every exception is caught inside
     * it, so the loop never returns and holds one pool thread.
     */
    private void startTask() {
        BlockedThreadPool.getBlockedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        // Sends at most one message per pass, and the finally block sleeps 100 ms
                        // after every pass, whether the queue was empty, the send worked or it
                        // failed. Throughput therefore tops out near ten messages a second, and a
                        // backlog of 50 takes about five seconds to clear.
                        if(contents.size() != 0) {
                            Content content = contents.removeFirst();
                            StringBuilder topicBuilder=new StringBuilder();
                            // Publish prefix rule: these seven types go under edgeTopic and all
                            // others under devicesTopic. With edgeId "E1", SYSTEM_STATE becomes
                            // "reallinkiot/edge/E1/systemstate/sync".
                            if(content.type.equals(TopicType.DEVICES_SYNC_REPLY) || content.type.equals(TopicType.SYSTEM_STAGE) || content.type.equals(TopicType.SYSTEM_STATE) ||
                                    content.type.equals(TopicType.DEVICES_SYNC) || content.type.equals(TopicType.DEBUG_REPLY) || content.type.equals(TopicType.BUSINESS_REPLY)
                                    || content.type.equals(TopicType.SMARTCAR_REPLY))
                                topicBuilder.append(edgeTopic);
                            else
                                topicBuilder.append(devicesTopic);
                            topicBuilder.append(edgeId);
                            topicBuilder.append(getTopicTypeStr(content.type));
                            // QoS 0 means no acknowledgement or redelivery from the broker side.
                            MqttMessage message = new MqttMessage(content.content.getBytes(StandardCharsets.UTF_8));
                            message.setQos(0);
                            MqttProperties properties = new MqttProperties();
                            if(!userPropertys.isEmpty()) {
                                properties.setUserProperties(userPropertys);
                            }
                            message.setProperties(properties);
                            client.publish(topicBuilder.toString(), message);
                            LOG.info("publish: "+content + " type: "+topicBuilder);
                        }
                    } catch (Exception e){
                        // The message was already removed from the queue before publishing, so a
                        // failed publish is logged and not retried.
                        LOG.info("publish message failure, exception->",e);
                    } finally {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * client is cleared only when disconnect succeeds; after that, publishMessage drops every
     * message until open() runs again.
     */
    public void close() {
        if(client != null) {
            try {
                client.disconnect();
                client = null;
            } catch (MqttException e) {
                LOG.error("close mqtt exception ",e);
            }
            LOG.info("Disconnected");
        }
    }

    /**
     * Subscribe prefix rule: these six types go under edgeTopic and all others under devicesTopic.
     * With edgeId "E1", BUSINESS becomes "reallinkiot/edge/E1/business" and PROPERTIES_WRITE
     * becomes "reallinkiot/devices/E1/properties/write".
     */
    private void subscribeTopic(TopicType type)throws MqttException {
        StringBuilder topicReplyBuilder = new StringBuilder();
        if(type.equals(TopicType.DEVICES_SYNC_REPLY) || type.equals(TopicType.SYSTEM_STAGE) || type.equals(TopicType.DEVICES_SYNC)
                || type.equals(TopicType.BUSINESS) || type.equals(TopicType.DEBUG) || type.equals(TopicType.SMARTCAR))
            topicReplyBuilder.append(edgeTopic);
        else
            topicReplyBuilder.append(devicesTopic);
        topicReplyBuilder.append(edgeId);
        topicReplyBuilder.append(getTopicTypeStr(type));
        MqttSubscription[] subscriptions = {
                new MqttSubscription(topicReplyBuilder.toString())
        };
        client.subscribe(subscriptions);
        LOG.info("subscribe: " +topicReplyBuilder);
    }

    /**
     * Must build the topic with the same rule as subscribeTopic; otherwise the unsubscribe would
     * name a different topic from the one that was subscribed.
     */
    private void unsubscribeTopic(TopicType type)throws MqttException {
        StringBuilder topicReplyBuilder = new StringBuilder();
        if(type.equals(TopicType.DEVICES_SYNC_REPLY) || type.equals(TopicType.SYSTEM_STAGE) || type.equals(TopicType.DEVICES_SYNC)
                || type.equals(TopicType.BUSINESS) || type.equals(TopicType.DEBUG) || type.equals(TopicType.SMARTCAR))
            topicReplyBuilder.append(edgeTopic);
        else
            topicReplyBuilder.append(devicesTopic);
        topicReplyBuilder.append(edgeId);
        topicReplyBuilder.append(getTopicTypeStr(type));
        client.unsubscribe(topicReplyBuilder.toString());
        LOG.info("unsubscribe: " + topicReplyBuilder);
    }

    /**
     * Maps each type to the suffix appended after the edge id. All 23 constants have a case, so
     * the "//" initial value is never returned for a non-null type, and a null type throws
     * NullPointerException at the switch.
     */
    public String getTopicTypeStr(TopicType type){
        String typestr="//";
        switch (type) {
            case PROPERTIES_REPORT:
                typestr="/properties/report";
                break;
            case PROPERTIES_WRITE:
                typestr="/properties/write";
                break;
            case PROPERTIES_WRITE_REPLY:
                typestr="/properties/write/reply";
                break;
            case PROPERTIES_READ:
                typestr="/properties/read";
                break;
            case PROPERTIES_READ_REPLY:
                typestr="/properties/read/reply";
                break;
            case FUNCTION_INVOKE:
                typestr="/function/invoke";
                break;
            case FUNCTION_INVOKE_REPLY:
                typestr="/function/invoke/reply";
                break;
            case EVENT_REPORT:
                typestr="/event/report";
                break;
            case EVENT_REPORT_REPLY:
                typestr="/event/report/reply";
                break;
            case ONLINE:
                typestr="/online";
                break;
            case OFFLINE:
                typestr="/offline";
                break;
            case UPGRADE:
                typestr="/upgrade";
                break;
            case UPGRADE_PROGRESS:
                typestr="/upgrade/progress";
                break;
            case SYSTEM_STAGE:
                typestr="/system/stage";
                break;
            case SYSTEM_STATE:
                typestr="/systemstate/sync";
                break;
            case DEVICES_SYNC:
                typestr="/devices/sync";
                break;
            case BUSINESS:
                typestr="/business";
                break;
            case BUSINESS_REPLY:
                typestr="/business/reply";
                break;
            case DEVICES_SYNC_REPLY:
                typestr="/devices/sync/reply";
                break;
            case DEBUG:
                typestr="/debug";
                break;
            case DEBUG_REPLY:
                typestr="/debug/reply";
                break;
            case SMARTCAR:
                typestr="/smartcar";
                break;
            case SMARTCAR_REPLY:
                typestr="/smartcar/reply";
                break;
        }
        return  typestr;
    }

    /**
     * Only queues the message; nothing is sent here. If the client is missing or not connected at
     * this moment, the message is discarded without notice, so messages raised during a reconnect
     * are lost.
     */
    public void publishMessage(TopicType type, String content) {
        if(client == null || !client.isConnected()) {
            return;
        }
        contents.add(new Content(type, content));
    }

}
