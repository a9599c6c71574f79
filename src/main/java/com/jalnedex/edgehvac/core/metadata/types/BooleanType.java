package com.jalnedex.edgehvac.core.metadata.types;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalnedex.edgehvac.core.metadata.Converter;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.ValidateResult;

import lombok.Data;

@Data
public class BooleanType implements MetaDataType, Converter<Boolean> {

    public static final String TYPE = "boolean";

    /**
     * 描述 "开启"
     */
    private String trueText = "开启";

    /**
     * 描述 "关闭"
     */
    private String falseText = "关闭";

    /**
     * 默认 "1"
     */
    private String trueValue = "1";

    /**
     * 默认 "0"
     */
    private String falseValue = "0";

    /**
     * Every key must be present, because get returns null for a missing one. Parsed values replace
     * the defaults, which apply only to instances built directly.
     */
    public static BooleanType of(JsonNode jsonNode) {
        BooleanType dataType = new BooleanType();

        dataType.setTrueText(jsonNode.get("trueText").asText());
        dataType.setTrueValue(jsonNode.get("trueValue").asText());
        dataType.setFalseText(jsonNode.get("falseText").asText());
        dataType.setFalseValue(jsonNode.get("falseValue").asText());

        return dataType;
    }

    /**
     * 转换逻辑：
     * <ol>
     *     <li>Boolean 值 -> 原样返回</li>
     *     <li>trueValue 或 trueText -> {@link Boolean#TRUE}</li>
     *     <li>falseValue 或 falseText -> {@link Boolean#FALSE}</li>
     *     <li>常见的肯定值 -> {@link Boolean#TRUE}</li>
     *     <li>其他值 -> {@link Boolean#FALSE}</li>
     * </ol>
     *
     * @param value 要转换的值
     * @param scale 比例
     * @return 是否
     */
    @Override
    public Boolean convert(Object scale, Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else {
            String stringVal = String.valueOf(value).trim();
            // Configured values are checked before the built-in list, and true before false, so if
            // trueValue equals falseValue the result is true.
            if (stringVal.equals(trueValue) ||
                    stringVal.equals(trueText)) {
                return true;
            } else {
                if (stringVal.equals(falseValue) ||
                        stringVal.equals(falseText)) {
                    return false;
                } else {
                    // Matching is exact and case-sensitive, so "TRUE" or "Yes" gives false. A null
                    // value arrives here as "null" and also gives false.
                    return stringVal.equals("1") ||
                            stringVal.equals("true") ||
                            stringVal.equals("y") ||
                            stringVal.equals("yes") ||
                            stringVal.equals("ok") ||
                            stringVal.equals("是") ||
                            stringVal.equals("正常");
                }
            }
        }
    }

    @Override
    public ValidateResult validate(Object value) {
        // This conversion does not use scale, so null is passed. convert gives false for any value
        // it does not know, so false counts only for a Boolean, the false value or text, "0" or
        // "false".
        Boolean trueOrFalse = convert(null, value);
        String stringVal = String.valueOf(value).trim();
        boolean known = trueOrFalse || value instanceof Boolean || stringVal.equals(falseValue) || stringVal.equals(falseText)
                || stringVal.equals("0") || stringVal.equals("false");
        return !known ? ValidateResult
                .fail("不支持的值:" + value) :
                ValidateResult.success(trueOrFalse);
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
