/*
 * Describes a device property: its access mode, value type, bit-field capabilities and current raw
 * and `SValue` values. The defaults convert the current value to a float, and turn an engineering
 * value into the raw value to write. That raw value is either a whole register or one bit field
 * merged into the current value.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.jalnedex.edgehvac.core.metadata.types.FloatType;

import java.math.BigDecimal;
import java.util.Map;

public interface PropertyMetadata extends Metadata, Jsonable {

    String getAccessMode();

    default boolean isWritable() {
        // Only the exact text "rw" counts as writable, and a null access mode throws
        // `NullPointerException`.
        return getAccessMode().equals("rw");
    }

    MetaDataType getMetaDataType();

    Map<String, CapacityMetadata> getCapabilities();
    Object getValue();

    void setValue(Object value);
    Object getSValue();
    void setSValue(Object sValue);


    /**
     * Handles `Double`, `Integer`, `Float`, numeric `String` and `Boolean` (true gives 1, false
     * gives 0). Any other type or null yields null, and an unparsable string is printed and also
     * yields null.
     */
    default Float toFloatValue() {
        Object value = getValue();
        Float fvalue = null;
        try {
            if (value instanceof Double) {
                fvalue = ((Double) value).floatValue();
            } else if (value instanceof Integer) {
                fvalue = ((Integer) value).floatValue();
            } else if (value instanceof Float) {
                fvalue = (Float) value;
            } else if (value instanceof String) {
                fvalue = Float.valueOf((String) value);
            } else if (value instanceof Boolean) {
                fvalue = (boolean) value ? Float.valueOf(1) : Float.valueOf(0);
            }
            return fvalue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The raw value is (value - b) / factor, rounded to 2 decimals HALF_UP, where b defaults to 0.
     * The capability branch traces like this: value 25, factor 0.5, `bitNum` 8, `bitStart` 8 and
     * current value 0x1234 give 50, which is 0x32. Clearing bits 8-15 leaves 0x34, and the merged
     * result is 0x3234. In the other branch, "scalingFactor" must be in expands, or `BigDecimal`
     * throws on "null". For example, value 10 with factor 4 gives 2.5 for a `FloatType` and 2
     * otherwise, because `intValue` truncates. A factor of 0 throws `ArithmeticException`.
     */
    default Object getScaleWriteValue(String capabilityId, Object value) {
        BigDecimal result = new BigDecimal(String.valueOf(value));
        Object b = getExpands().get(ExpandType.B.getName()) == null ? 0 : getExpands().get(ExpandType.B.getName());

        if (capabilityId != null && getCapabilities().get(capabilityId) != null) {
            CapacityMetadata capacityMetadata = getCapabilities().get(capabilityId);
            Double scalingFactor = capacityMetadata.getScalingFactor();
            int rawValue = result.subtract(new BigDecimal(String.valueOf(b))).divide(new BigDecimal(scalingFactor), 2, BigDecimal.ROUND_HALF_UP).intValue();
            Integer bitStart = capacityMetadata.getBitStart();
            Integer bitNum = capacityMetadata.getBitNum();
            //1左移number前面补0填充number个0，减1后右边填充number个1
            int mask = (1 << bitNum) - 1;
            rawValue = rawValue & mask;
            //占位符原值
            int currentValue = this.getValue() == null ? 0 : new BigDecimal(String.valueOf(this.getValue())).intValue();
            //mask左移bitStart位后取反，与原值位运算，把原值指定位数置0
            mask = ~(((1 << bitNum) - 1) << bitStart);
            currentValue = currentValue & mask;
            //新值左移到指定位后与原值合并
            return (rawValue << bitStart | currentValue) & 0xFFFFFFFF;
        } else {
            Double scalingFactor = new BigDecimal(String.valueOf(getExpands().get(ExpandType.SCALINGFACTOR.getName()))).doubleValue();
            if(getMetaDataType() instanceof FloatType){
                return result.subtract(new BigDecimal(String.valueOf(b))).divide(new BigDecimal(scalingFactor), 2, BigDecimal.ROUND_HALF_UP).floatValue();
            }
            return result.subtract(new BigDecimal(String.valueOf(b))).divide(new BigDecimal(scalingFactor), 2, BigDecimal.ROUND_HALF_UP).intValue();
        }

    }
}
