/*
 * Lists the service's error outcomes, each with a numeric code: zero for no error and a distinct
 * negative value for each failure kind.
 */
package com.jalnedex.edgehvac.hvac.common;

import lombok.AllArgsConstructor;

import java.beans.ConstructorProperties;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"code"})))
public enum HVACError {

    /**
     * 正常
     */
    NONE(0),
    /**
     * 未知错误
     */
    UNKNOWN(-1),
    /**
     * 初始化失败
     */
    ERROR_INIT(-2),
    /**
     * 启动失败
     */
    ERROR_START(-3),
    /**
     * 运行时错误
     */
    ERROR_RUNNING(-4),
    /**
     * 停止错误
     */
    ERROR_STOP(-5),
    /**
     * 系统事件运行时错误
     */
    ERROR_SYSEVENT(-6),
    /**
     * 全局捕获错误
     */
    ERROR_GLOBAL(-7),
    /**
     * 打开调试失败
     */
    ERROR_DEBUG(-8);


    // Public and not final, so any code can reassign it; the Lombok-generated constructor sets it
    // once per constant.
    public Integer code;

}
