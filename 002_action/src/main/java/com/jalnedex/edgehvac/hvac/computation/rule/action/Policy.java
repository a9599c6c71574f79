package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.jalnedex.edgehvac.core.rule.RuleI;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;

import java.util.Map;

/**
 * 事件处理
 *
 */
public abstract class Policy implements RuleI<PolicyMode, Object> {

    /**
     * These accessors read static fields of ReallinksEventBus on each call, so every policy sees
     * the same shared controllers.
     */
    protected static Controller getEnergyController() {
        return ReallinksEventBus.energyController;
    }

    protected static Controller getFreshAirController() {
        return ReallinksEventBus.freshAirController;
    }

    protected static Controller getHexController() {
        return ReallinksEventBus.hexController;
    }

    protected static Controller getHMIController() {
        return ReallinksEventBus.hmiController;
    }

    protected static Controller getSHController() {
        return ReallinksEventBus.shController;
    }

    protected static Controller getSCController() {
        return ReallinksEventBus.scController;
    }

    protected static Controller getExtendController() {
        return ReallinksEventBus.extendController;
    }

    /**
     * Config is the shared string map. The policies parse JSON out of its values.
     */
    protected static Map<String, String> getConfig() {
        return ReallinksEventBus.getConfig();
    }

    protected static ModeType getCurrentModel() {
        return ReallinksEventBus.getModeType();
    }

    protected static boolean getCurrentSysSwitch() {
        return ReallinksEventBus.getSystemSwitch();
    }


    protected static SceneType getCurrentScene() {
        return ReallinksEventBus.getScene();
    }

    protected static void setScene(SceneType scene) {
        ReallinksEventBus.setScene(scene);
    }


}
