/*
 * Error categories with integer codes, where NONE is 0 and every other value is negative; equal
 * compares codes and gives false for null.
 */
package com.jalnedex.edgehvac.core.common;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum ErrorType {
    NONE(0),
    CONNECT(-2),
    READ(-3),
    WRITE(-4),
    UNKNOWN(-1);


    public int code;


    public boolean equal(ErrorType type) {
        if (type == null) {
            return false;
        }
        if (type.code == code) {
            return true;
        }
        return false;
    }
}
