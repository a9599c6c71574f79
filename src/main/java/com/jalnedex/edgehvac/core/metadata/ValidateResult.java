/*
 * The success factory sets only the value, leaving errorMsg null. The fail factory sets only the
 * message, leaving value null.
 */
package com.jalnedex.edgehvac.core.metadata;

import lombok.Data;

/**
 * Result of MetaDataType.validate: the converted value on success, the reason on failure.
 */
@Data
public class ValidateResult {

    /**
     * Defaults to false, so a result created with the constructor reads as a failure.
     */
    private boolean success;

    private Object value;

    private String errorMsg;

    public static ValidateResult success(Object value) {
        ValidateResult result = new ValidateResult();
        result.setSuccess(true);
        result.setValue(value);
        return result;
    }

    public static ValidateResult fail(String errorMsg) {
        ValidateResult result = new ValidateResult();
        result.setSuccess(false);
        result.setErrorMsg(errorMsg);
        return result;
    }
}
