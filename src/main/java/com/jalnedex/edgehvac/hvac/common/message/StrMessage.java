/*
 * Plain name and value holder; Lombok @Data generates its accessors, equality and toString.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

/**
 * @Field: 内部事件消息（名称 + 值），只在事件总线上传递
 */
@Data
public class StrMessage {
    private String name;
    private String value;
}
