/*
 * Names the operating modes as a main mode plus a list of adjunct modes and converts them to and
 * from plain strings. Dehumidifying is modelled as refrigeration with a "dehumidity" adjunct.
 * Constants are therefore compared with equal, which checks both parts, and toStr returns the
 * adjunct for that case. toModeType and toStr round-trip each of the four constants.
 */
package com.jalnedex.edgehvac.hvac.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"main","adjuncts"})))
public enum ModeType {
    REFRIGERATION("refrigeration", new ArrayList<>()),
    HEATING("heating", new ArrayList<>()),
    VENTILATE("ventilate", new ArrayList<>()),
    DEHUMIDITY("refrigeration", new ArrayList<>(Collections.singleton("dehumidity")));

    @Getter
    String main;

    @Getter
    List<String> adjuncts;

    // DEHUMIDITY.equal(REFRIGERATION) is false because the adjunct lists differ, although both
    // mains are "refrigeration".
    public Boolean equal(ModeType modeType){
        return this.getMain().equals(modeType.getMain())
                && this.getAdjuncts().size() == modeType.getAdjuncts().size()
                && this.getAdjuncts().equals(modeType.getAdjuncts());
    }

    // Any other string falls back to REFRIGERATION; a null argument throws NullPointerException.
    public static ModeType toModeType(String mode){
        if( mode.equals("refrigeration"))
            return REFRIGERATION;
        else if(mode.equals("heating"))
            return HEATING;
        else if(mode.equals("dehumidity"))
            return DEHUMIDITY;
        else if(mode.equals("ventilate"))
            return VENTILATE;
        else
            return REFRIGERATION;
    }

    // Constants are checked in declaration order by value; null comes back only when none matches,
    // which the four constants avoid while their adjunct lists stay unchanged.
    public String toStr(){
        if( this.equal(REFRIGERATION))
            return REFRIGERATION.getMain();
        else if(this.equal(HEATING))
            return HEATING.getMain();
        else if(this.equal(VENTILATE))
            return VENTILATE.getMain();
        else if(this.equal(DEHUMIDITY))
            return DEHUMIDITY.getAdjuncts().stream().findFirst().get();
        else
            return null;
    }

}
