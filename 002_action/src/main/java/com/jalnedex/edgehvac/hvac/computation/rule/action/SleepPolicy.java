package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.hvac.business.scene.AutoScene;
import com.jalnedex.edgehvac.hvac.business.scene.SleepScene;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SleepPolicy extends Policy {

    private static final Logger LOG = LoggerFactory.getLogger(SleepPolicy.class);

    @Override
    public boolean matches(PolicyMode input) {
        // && binds tighter than ||, so any input type matches while the scene is AUTO. SLEEP
        // inputs also match while the scene is SLEEP.
        return input.getType().equals(PolicyType.SLEEP) && SceneType.SLEEP.equal(getCurrentScene()) || SceneType.AUTO.equal(getCurrentScene());
    }

    @Override
    public Boolean process(PolicyMode input) {
        Map<String, String> config = getConfig();
        try {
            assert null != config;
            Date newDate = new Date();
            // 加 8 小时偏移
            newDate.setTime(newDate.getTime() + 8 * 3600 * 1000);

            // HH:mm is zero-padded, so string comparison orders times correctly.
            String ctimeStr = new SimpleDateFormat("HH:mm").format(newDate);

            ObjectMapper mapper = new ObjectMapper();
            //获取日间和夜间的时间段
            String daylightJson = config.get("daylight");
            String nightJson = config.get("night");
            // Each window is JSON with "start" and "end" in HH:mm.
            String dStart = mapper.readTree(daylightJson).get("start").asText();
            String dEnd = mapper.readTree(daylightJson).get("end").asText();
            String nStart = mapper.readTree(nightJson).get("start").asText();
            String nEnd = mapper.readTree(nightJson).get("end").asText();

            boolean status = false;
            // Bounds are exclusive: the start and end minutes count as outside. A window that
            // crosses midnight, e.g. 22:00 to 06:00, never matches.
            int sres = ctimeStr.compareTo(dStart);
            int eres = ctimeStr.compareTo(dEnd);
            if (sres > 0 && eres < 0) {
                status = true;
            }
            int sres1 = ctimeStr.compareTo(nStart);
            int eres1 = ctimeStr.compareTo(nEnd);
            if (sres1 > 0 && eres1 < 0) {
                status = true;
            }
            // Controllers are switched only on a transition, not on every run.
            if (status && !SceneType.SLEEP.equal(getCurrentScene())) {
                //进入睡眠模式
                SleepScene scene = new SleepScene();
                // The scene is set before the controllers are told. If one throws, the later ones
                // keep the old scene.
                setScene(SceneType.SLEEP);
                getEnergyController().changeScene(scene);
                getFreshAirController().changeScene(scene);
                getHexController().changeScene(scene);
                getHMIController().changeScene(scene);
                getExtendController().changeScene(scene);
                getSHController().changeScene(scene);
                getSCController().changeScene(scene);
            } else if (!status && SceneType.SLEEP.equal(getCurrentScene())) {
                //取消睡眠模式 开启自动模式
                AutoScene scene = new AutoScene();
                setScene(SceneType.AUTO);
                getEnergyController().changeScene(scene);
                getFreshAirController().changeScene(scene);
                getHexController().changeScene(scene);
                getHMIController().changeScene(scene);
                getExtendController().changeScene(scene);
                getSHController().changeScene(scene);
                getSCController().changeScene(scene);
            }
        } catch (Exception e) {
            LOG.error("SleepPolicy process exception->", e);
        }
        return true;
    }
}
