/*
 * Switches the whole system between the SLEEP and AUTO scenes by time of day. process formats the
 * current time as HH:mm and tests it against the daylight and night windows from config. When the
 * result disagrees with the current scene, it stores the new scene and hands one new scene object
 * to each of the seven controllers. matches runs this only for SLEEP rule inputs while the scene
 * is SLEEP or AUTO, so any other scene is left alone.
 */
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

/**
 * 夜晚模式规则
 */
public class SleepPolicy extends Policy {

    private static final Logger LOG = LoggerFactory.getLogger(SleepPolicy.class);

    @Override
    public boolean matches(final PolicyMode input) {
        return input.getType().equals(PolicyType.SLEEP) && (SceneType.SLEEP.equal(getCurrentScene()) || SceneType.AUTO.equal(getCurrentScene()));
    }

    @Override
    public Boolean process(PolicyMode input) {
        final Map<String, String> config = getConfig();
        try {
            assert config != null;
            Date newDate = new Date();
            // The instant is moved eight hours forward before being formatted in the default time
            // zone. The HH:mm string is therefore the default-zone wall time plus eight hours.
            newDate.setTime(newDate.getTime() + 8 * 60 * 60 * 1000);
            String ctimeStr = new SimpleDateFormat("HH:mm").format(newDate);
            ObjectMapper mapper = new ObjectMapper();
            // daylight and night are JSON objects with start and end as HH:mm text. A missing
            // entry or unparsable JSON throws, and the catch leaves the scene unchanged.
            final String daylightJson = config.get("daylight");
            final String nightJson = config.get("night");
            final String dStart = mapper.readTree(daylightJson).get("start").asText();
            final String dEnd = mapper.readTree(daylightJson).get("end").asText();
            final String nStart = mapper.readTree(nightJson).get("start").asText();
            final String nEnd = mapper.readTree(nightJson).get("end").asText();
            boolean status = false;
            //开始时间
            int dayStartCmp = ctimeStr.compareTo(dStart);
            //结束时间
            int dayEndCmp = ctimeStr.compareTo(dEnd);
            // Zero-padded "HH:mm" strings compare in time order. Both bounds are exclusive. A
            // window crossing midnight (start > end) matches after its start or before its end,
            // for example 22:00–06:00 at "23:00" and at "05:00".
            if (dStart.compareTo(dEnd) > 0 ? (dayStartCmp > 0 || dayEndCmp < 0) : (dayStartCmp > 0 && dayEndCmp < 0)) {
                // Falling inside the daylight window also selects SLEEP, because status is true if
                // the time lies in either window.
                status = true;
            }
            //开始时间
            int nightStartCmp = ctimeStr.compareTo(nStart);
            //结束时间
            int nightEndCmp = ctimeStr.compareTo(nEnd);
            // Equal start and end never match, since no time is both after and before the same
            // value.
            if (nStart.compareTo(nEnd) > 0 ? (nightStartCmp > 0 || nightEndCmp < 0) : (nightStartCmp > 0 && nightEndCmp < 0)) {
                status = true;
            }
            // The scene changes only on a mismatch, so repeated calls within one window send
            // nothing new.
            if (status && !SceneType.SLEEP.equal(getCurrentScene())) {
                SleepScene scene = new SleepScene();
                // The scene is stored before the controllers are told, and the same instance goes
                // to all seven.
                setScene(SceneType.SLEEP);
                getEnergyController().changeScene(scene);
                getFreshAirController().changeScene(scene);
                getHexController().changeScene(scene);
                getHMIController().changeScene(scene);
                getExtendController().changeScene(scene);
                getSHController().changeScene(scene);
                getSCController().changeScene(scene);
            } else if (!status && SceneType.SLEEP.equal(getCurrentScene())) {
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
