/*
 * Labels the stages of the system lifecycle for event reporting. Each constant pairs a stage label
 * with a sub-step label, and the plain stage constants carry an empty sub-step. Lombok generates
 * getType, getSubType and the two-argument constructor.
 */
package com.jalnedex.edgehvac.hvac.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.beans.ConstructorProperties;

@Getter
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"type","subType"})}))
public enum RLEventType {

    /**
     * 系统初始化
     */
    INIT("系统初始化",""),

    /**
     * 系统初始化-云台请求配置信息
     */
    INIT_GETCONFIG("系统初始化","云台请求配置"),

    /**
     * 系统初始化-连接MQTT服务
     */
    INIT_CONNECTMQTT("系统初始化","连接MQTT服务"),

    /**
     * 系统初始化-获取产品设备配置
     */
    INIT_GETDEVICESSYNCCONFIG("系统初始化","获取产品设备配置"),

    /**
     * 系统初始化-读取配置
     */
    INIT_READCONFIG("系统初始化","读取配置"),

    /**
     * 系统初始化-初始化资源
     */
    INIT_INITCONFIG("系统初始化","初始化资源"),

    /**
     * 系统初始化-启动定时任务
     */
    INIT_STARTSCHEDULETASK("系统初始化","初始化定时任务"),

    /**
     * 系统启动
     */
    START("系统启动",""),

    /**
     * 系统运行中
     */
    RUNNING("系统运行中",""),

    /**
     * 系统运行中-执行策略
     */
    RUNNING_STARTPOLICYTASK("系统运行中","执行策略任务"),

    /**
     * 系统停止
     */
    STOP("系统停止",""),

    /**
     * 系统停止-执行循环任务
     */
    STOP_EXECUTETASK("系统停止","执行循环任务");

    // Package-private and not final, so code in this package can change a constant's labels for
    // every user.
    String type;
    String subType;

    // Prints both labels instead of the constant's name; name() still returns INIT, START and so
    // on.
    @Override
    public String toString() {
        return "RLEventType{" +
                "type='" + type + '\'' +
                ", subType='" + subType + '\'' +
                '}';
    }
}
