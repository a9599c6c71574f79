/*
 * Answers UDP discovery requests: open takes the license key as the serial and runs a Provider's
 * receive loop on a blocking thread pool. The loop listens on port 8090 and, for each datagram
 * that parses as a port request, sends "id:<serial>" back to the sender's address at that
 * requested port. close sets the done flag and closes the socket to end the loop.
 */
package com.jalnedex.edgehvac.core.server.discover;

import com.jalnedex.edgehvac.core.server.thread.BlockedThreadPool;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 搜索发现服务
 */
public class UDPDiscover {

    private static final Logger LOG = LoggerFactory.getLogger(UDPDiscover.class);

    private final static int PORT = 8090;

    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile UDPDiscover instance = null;
    private Provider provider = null;

    private UDPDiscover() {
        
    }

    public static UDPDiscover getInstance() {
        if (null == instance) {
            synchronized (UDPDiscover.class) {
                if (null == instance) {
                    instance = new UDPDiscover();
                }
            }
        }
        return instance;
    }

    public void open() {
        String boxid = ReallinksEventBus.getLicenseKey();
        provider = new Provider(boxid);
        // runTask blocks in receive, so it runs on a pool thread rather than the caller's.
        BlockedThreadPool.getBlockedThreadPool().submit(() -> {
            provider.runTask();
        });
    }

    public void close() {
        if (provider != null) {
            provider.setDone(true);
            if (provider.getDs() != null) {
                // Closing the socket makes a receive blocked in runTask throw, so the loop exits
                // even while it is waiting for a packet.
                provider.getDs().close();
                provider.setDs(null);
            }
        }
    }

    @Data
    private static class Provider {
        private final String sn;
        private volatile boolean done = false;
        private volatile DatagramSocket ds = null;

        public Provider(String sn) {
            this.sn = sn;
        }

        /**
         * 监听发现请求，并向请求中指定的端口回复序列号
         */
        public void runTask() {
            LOG.debug("started discover device server");

            try {
                ds = new DatagramSocket(PORT);
                
                while (!done) {
                    // 创建一个byte数组用来接受UDP包中的数据
                    byte[] buf = new byte[128];

                    // create a packet for receiving data
                    DatagramPacket receivePack = new DatagramPacket(buf, buf.length);
                    ds.receive(receivePack);// 接收data
                    String ip = receivePack.getAddress().getHostAddress();
                    int port = receivePack.getPort();
                    int dataLen = receivePack.getLength();
                    // Only the received length is decoded, using the platform default charset; a
                    // datagram longer than the 128-byte buffer is cut short.
                    String data = new String(receivePack.getData(), 0, dataLen);

                    LOG.info("receive from ip:" + ip + " port:" + port + " data:" + data);
                    int responsePort = Ciphertext.parsePort(data);
                    if (responsePort != -1) {
                        String responseData = Ciphertext.buildWithSn(sn);
                        byte[] responseDataBytes = responseData.getBytes();
                        DatagramPacket responsePacket = new DatagramPacket(responseDataBytes,
                                responseDataBytes.length, receivePack.getAddress(), responsePort);
                        ds.send(responsePacket);
                        LOG.info("send responsePacket->" + responsePacket);
                    }

                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                LOG.error("real udp failured, exception->", e);
            } finally {
                if (ds != null) {
                    ds.close();
                    ds = null;
                }
            }
        }
    }
}
