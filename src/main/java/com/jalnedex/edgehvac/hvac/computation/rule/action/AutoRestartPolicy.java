/*
 * Restores the system after a restart when it is off. It reads the last mode, scene, close flag
 * and close time from tempconfig.properties under the event bus path. If the system was not closed
 * on purpose within the last week, it switches the system on with those values and posts a
 * SystemStateMessage describing the new state. matches lets process run only for a RESTART policy
 * while the switch is off, and process returns true only when the state was restored.
 */
package com.jalnedex.edgehvac.hvac.computation.rule.action;

import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.ModeType;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.SceneType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.SystemState;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;
import com.jalnedex.edgehvac.hvac.common.utils.HVACFileUtil;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.rule.model.PolicyType;

import java.io.File;
import java.util.Map;

public class AutoRestartPolicy extends Policy{
    @Override
    public boolean matches(PolicyMode input) {
        // Only a RESTART request while the switch is off qualifies, so a running system is never
        // reconfigured through this policy.
        return input.getType().equals(PolicyType.RESTART)
                && !ReallinksEventBus.getSystemSwitch();
    }

    @Override
    public Object process(PolicyMode input) {
        String filePath = ReallinksEventBus.getPath()+"temp/tempconfig.properties";

        File localFile = new File(filePath);
        // Without the file there is nothing to restore, so the file is created and the call
        // returns false.
        if (!localFile.exists()) {
            HVACFileUtil.createFile(filePath);
            return false;
        }
        Map<String, String> allProperties = CommonUtils.getAllProperties(filePath);
        String lmode = allProperties.get("lmode");
        String scenetype = allProperties.get("scenetype");
        String sclose = allProperties.get("sclose");
        String closeSysAt = allProperties.get("closeSysAt");
        // All four keys must be present to restore. An sclose of "true" keeps the system off.
        if(lmode==null || scenetype==null || sclose==null || closeSysAt==null){
            return false;
        }
        if(sclose.equals("true")){
            return false;
        }
        // do not restart if the system was closed more than a week ago
        if(System.currentTimeMillis() - Long.parseLong(closeSysAt) > 1000*60*60*24*7){
            return false;
        }
        // Event bus state is updated before the snapshot below is read, so the posted message
        // carries the restored switch, scene and mode.
        ReallinksEventBus.setSystemSwitch(true);
        ReallinksEventBus.setScene(SceneType.toSceneType(scenetype));
        ReallinksEventBus.setModeType(ModeType.toModeType(lmode));
        ReallinksEventBus.setEventType(RLEventType.START);
        SystemState systemState = ReallinksEventBus.getSystemState();
        // A null mode is reported as the refrigeration main mode, and a SLEEP scene is reported as
        // AUTO.
        SystemStateMessage smessage = new SystemStateMessage()
                .setSSMessageId("")
                .setSSTimestamp(String.valueOf(System.currentTimeMillis()))
                .setSystemSwitch(systemState.getSystemSwitch())
                .setMode(systemState.getMode()==null? ModeType.REFRIGERATION.getMain() : systemState.getMode().toStr())
                .setScene(systemState.getScene().equal(SceneType.SLEEP)? SceneType.AUTO.getName() : systemState.getScene().getName())
                .setFanSpeed(systemState.getFanSpeed());
        EventBusUtil.post(smessage);
        return true;
    }
}
