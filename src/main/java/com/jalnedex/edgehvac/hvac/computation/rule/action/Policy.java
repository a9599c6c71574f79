/*
 * Base class for the rule actions. It gives them static access to the shared state kept on
 * ReallinksEventBus: the device-type controllers, the config map, the current mode, the scene and
 * the system switch. Each accessor reads or writes the event bus when called, so every policy sees
 * the same values, and a scene set through setScene is what the others read next.
 */
package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.jalnedex.edgehvac.core.rule.RuleI;
import com.jalnedex.edgehvac.hvac.business.Controller;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;

import java.util.Map;

/**
 * 策略基类
 */
public abstract class Policy implements RuleI<PolicyMode, Object> {

    protected static Controller getEnergyController() {
        return ReallinksEventBus.energyController;
    }

    protected static Controller getFreshAirController() {
        return ReallinksEventBus.freshAirController;
    }

    protected static Controller getHexController() {
        return ReallinksEventBus.hexController;
    }

    protected static Controller getHMIController(){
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
     * The "other" devices' controller is the spray controller, so this is the extend slot.
     */
    protected static Controller getSprayController() {
        // Returns the same controller as getExtendController.
        return ReallinksEventBus.extendController;
    }

    protected static Map<String, String> getConfig() {
        return ReallinksEventBus.getConfig();
    }

    /**
     * Can be null. The HMI and Hex rules check this in matches before process relies on it.
     */
    protected static ModeType getCurrentMode() {
        return ReallinksEventBus.getModeType();
    }

    protected static boolean getCurrentSysSwitch(){
        return ReallinksEventBus.getSystemSwitch();
    }

    protected static SceneType getCurrentScene() {
        return ReallinksEventBus.getScene();
    }
    protected static void setScene(final SceneType scene){
        ReallinksEventBus.setScene(scene);
    }
}
