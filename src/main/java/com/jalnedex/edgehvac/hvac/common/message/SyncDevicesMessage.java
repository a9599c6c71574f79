package com.jalnedex.edgehvac.hvac.common.message;

import lombok.Data;

/**
 * @Field: 设备同步请求消息，content 为当前 product.json 的内容（没有时为空串）
 */
@Data
public class SyncDevicesMessage extends BaseMessage {
    private String content;
}
