/*
 * Sets the operating system clock from a platform server's current time, at most once per 30-day
 * window for each instance. synchServerTime reads the server domain from baseconfig.json under
 * ReallinksEventBus.getPath(), calls /platform/auth/getCurrentTs, and parses its "data" field as
 * yyyyMMddHHmmss. It trims that value to minutes and hands it to synchTime, which runs a bash date
 * command. Any exception is logged and swallowed.
 */
package com.jalnedex.edgehvac.hvac.common;

import cn.hutool.http.HttpUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchClock {

    private static final Logger LOG = LoggerFactory.getLogger(SynchClock.class);

    /**
     * Null until the first call, then the time of the last attempt; it is updated before the
     * request, so a failed attempt still waits out the window.
     */
    private Long timeMillis = null;


    public void synchServerTime() {

        try {
            if (timeMillis != null) {
                long elapsedMillis = System.currentTimeMillis() - timeMillis;
                // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is past int range, so the L
                // suffix keeps the product long.
                final long THRESHOLD = 30 * 24 * 60 * 60 * 1000L;//判断差值大于时间阈值
                if (elapsedMillis < THRESHOLD) {
                    return;
                } else {
                    timeMillis = System.currentTimeMillis();
                }
            } else {
                timeMillis = System.currentTimeMillis();
            }
            String content = FileUtils.readFileToString(new File(ReallinksEventBus.getPath() + "baseconfig.json"), "UTF-8");
            String serviceurl = new ObjectMapper().readTree(content).get("domain").asText();
            String url = serviceurl + "/platform/auth/getCurrentTs";
            String timeStr = HttpUtil.get(url);
            String time = new ObjectMapper().readTree(timeStr).get("data").asText();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date parseTime = formatter.parse(time);
            long epochMillis = parseTime.getTime();
            parseTime.setTime(epochMillis);
            time = formatter.format(parseTime);
            // The format yields 14 digits, and the first 12 drop the seconds, leaving yyyyMMddHHmm
            // for date --set.
            time = time.substring(0, 12);
            synchTime(time);
        } catch (Exception e) {
            LOG.error("synch service time exception", e);
        }
    }

    /**
     * TZ makes date read the string as Asia/Shanghai local time; start() neither waits for the
     * command nor checks its exit status.
     */
    private void synchTime(String time) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        String time_zone = "Asia/Shanghai";
        processBuilder.environment().put("TZ", time_zone);
        // 通过Linux命令设置操作系统时间
        processBuilder.command("bash", "-c", "date --set=" + time);
        // 开始执行写入
        processBuilder.start();
    }


}
