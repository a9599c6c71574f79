/*
 * Holds the string identifiers used to look up and command device properties, grouped by equipment
 * kind. Where an id has a Fdbk twin, SyncDeviceProperty reads the twin and writes the plain id.
 */
package com.jalnedex.edgehvac.hvac.common;

public class PropertyType {

    /**
     * These static final String literals are compile-time constants copied into each class that
     * uses them, so changing a value needs those classes recompiled too.
     */
    public static final String SWITCH = "switch";
    public static final String SWITCHFDBK = "switchFdbk";
    /**
     * Mode values are read through the property's enum type, as SyncDeviceProperty does with mode
     * and modeFdbk.
     */
    public static final String MODE = "mode";
    public static final String MODEFDBK = "modeFdbk";

    // 主机相关
    public static final String SUTARTEMP = "suTarTemp";
    public static final String COSUTARTEMP = "coSuTarTemp";
    public static final String HESUTARTEMP = "heSuTarTemp";
    /**
     * suTarTemp and reTarTemp each have a Fdbk twin, following the same pairing as switch and
     * mode.
     */
    public static final String SUTARTEMPFDBK = "suTarTempFdbk";
    public static final String SUTARTEMPCO = "suTarTempCo";
    public static final String SUTARTEMPHE = "suTarTempHe";
    public static final String RETARTEMP = "reTarTemp";
    public static final String RETARTEMPFDBK = "reTarTempFdbk";
    public static final String DEENERGY = "deenergy";
    public static final String DENOISE = "denoise";

    // 新风相关
    public static final String SUAIRDHSETRATE = "suAirDhSetRate"; // 热交换器
    public static final String SUAIRRHSWITCH = "suAirRhSwitch"; // 转轮
    public static final String SUAIRAHSWITCH = "suAirAhSwitch"; // 加热器
    public static final String SUAIRSETFANSP = "suAirSetFanSp";
    public static final String EXAIRSETFANSP = "exAirSetFanSp";
    public static final String REAIRVALSTAT = "reAirValStat";
    public static final String FRAIRVALSTAT = "frAirValStat";
    public static final String SUAIRTEMP = "suAirTemp";
    public static final String SUAIRHUMI = "suAirHumi";
    public static final String SUAIRTARTEMP = "suAirTarTemp";
    public static final String SUAIRDEWP = "suAirDewP";
    public static final String SUAIRTARDEWP = "suAirTarDewP";
    public static final String REAIRTARTEMP = "reAirTarTemp";
    public static final String REAIRTARDEWP = "reAirTarDewP";

    // 热回收
    public static final String WWWSETRATE = "wwwSetRate";
    public static final String WWWSETRATESWITCH = "wwwSetRateSwitch";
    public static final String PUMPSETRATE = "pumpSetRate";

    // EDF8
    public static final String SUTEMP = "suTemp";

    // HMI
    public static final String TEMPERATURE = "temperature";
    public static final String TEMPSET = "tempSet";

    // 风机盘管
    public static final String EQUIPSTAT = "equipStat";
    public static final String COEQUIPSTAT = "coEquipStat";
    public static final String HEEQUIPSTAT = "heEquipStat";
    public static final String SETFANSP = "setFanSp";
    public static final String COSETFANSP = "coSetFanSp";
    public static final String HESETFANSP = "heSetFanSp";
    public static final String BOARDTEMP = "boardTemp";
    public static final String DEWPOINT = "dewPoint";
    public static final String COTEMPSETULIM = "coTempSetULim";
    public static final String COTEMPSETLLIM = "coTempSetLLim";
    public static final String HETEMPSETULIM = "heTempSetULim";
    public static final String HETEMPSETLLIM = "heTempSetLLim";

    // 温控器相关
    public static final String ACSWITCH = "acSwitch";
    public static final String SETTEMPERATURE = "setTemperature";

    // 策略类相关
    public static final String MAINSETTEMPERATURE = "mainSetTemperature";
    /**
     * Same literal as SETTEMPERATURE, so both names address one property; changing only one of
     * them would split them.
     */
    public static final String SECSETTEMPERATURE = "setTemperature";
}
