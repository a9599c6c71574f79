package com.jalnedex.edgehvac.hvac.computation.rule.model;

/**
 * Rule policy kinds. Reordering the constants changes their ordinals.
 */
public enum PolicyType {

    FRESHAIRCO, // 新风制冷策略

    FRESHAIRHE, // 新风制热策略

    HEX, //热回收策略

    HMI, //HMI自动控制

    SLEEP, //睡眠策略

    CAR, //车辆探测策略

    RESTART, //硬件重启策略

    SPRAY; //喷淋策略
}
