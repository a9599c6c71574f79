/*
 * Device status values, each carrying a lowercase name string and an empty detail by default.
 */
package com.jalnedex.edgehvac.core.device;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
public enum DeviceState {
    NOERROR("noerror"), UNKNOWN("unknown"), ONLINE("online"), OFFLINE("offline"), ALONE("alone");
    @Getter
    @Setter
    String name = "online";
    /**
     * Enum constants are single shared instances, so these setters change name and detail for
     * every user of that constant. Renaming one constant to another's name also makes equal()
     * report them as equal.
     */
    @Setter
    @Getter
    String detail = "";

    DeviceState(String name) {
        this.name = name;
    }

    /**
     * Compares by name string, not identity, and returns false for null.
     */
    public boolean equal(DeviceState state) {
        if (state == null) {
            return false;
        }
        if (getName().equals(state.getName())) {
            return true;
        }
        return false;
    }

}
