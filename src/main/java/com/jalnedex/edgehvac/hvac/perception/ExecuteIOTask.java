/*
 * Polls a set of devices and runs queued read and write commands on them through a scheduled
 * executor that setService supplies and open starts. On each tick, one queued command is taken if
 * any are waiting. If the queue is empty, every registered device is batch-read instead, and the
 * values that changed are reported. Results go to the event bus as replies, property reports, and
 * online or offline messages, and changes to some properties are also posted as plain maps. The
 * three message objects are single instances, so each post resets and reuses the same object. stop
 * cancels the schedule.
 */
package com.jalnedex.edgehvac.hvac.perception;

import com.jalnedex.edgehvac.core.common.ErrorType;
import com.jalnedex.edgehvac.core.device.Command;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.device.DeviceOperatorFactory;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.device.IOOperator;
import com.jalnedex.edgehvac.core.device.ReadPropertyCommand;
import com.jalnedex.edgehvac.core.device.WritePropertyCommand;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReadPropertyMessageReply;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.DeviceMetadata;
import com.jalnedex.edgehvac.core.metadata.DeviceProtocol;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.ArrayType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.NumberType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates accessors for the fields, but setService is written by hand so that it returns
 * the task for chaining. The generated equals and hashCode cover every instance field, including
 * the devices map and the command queue, so both results change as devices and commands are added.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
public abstract class ExecuteIOTask {

    protected static final Logger LOG = LoggerFactory.getLogger(ExecuteIOTask.class);

    /**
     * Keys are String.valueOf(deviceId), and commands look devices up with getDeviceId(), so both
     * must give the same text. A concurrent map lets addDevice and removeDevice run while the
     * scheduled tick iterates over the values.
     */
    protected Map<String, Device> devices = new ConcurrentHashMap<>();

    //执行线程池
    protected ScheduledExecutorService service;

    //定时读im系统回复
    protected ReadPropertyMessageReply readPropertyMessageReply = new ReadPropertyMessageReply();

    //定时上报物模型
    protected ReportPropertyMessage reportPropertyMessage = new ReportPropertyMessage();

    //定时批量写im系统回复
    protected WritePropertyMessageReply writePropertyMessageReply = new WritePropertyMessageReply();

    /**
     * New commands are added at the tail and the tick removes one from the head, so commands run
     * in arrival order at most one per 600 ms. Polling only happens on ticks where this queue is
     * empty.
     */
    protected final ConcurrentLinkedDeque< Command > commands = new ConcurrentLinkedDeque<>();

    /**
     * Holds the handle of the schedule started by open. It is null before open runs and after
     * stop.
     */
    protected ScheduledFuture future = null;

    static long  clearTimestamp = System.currentTimeMillis();


    /**
     * Subclasses implement this and return the task so it chains like setService and addDevice.
     */
    public abstract ExecuteIOTask setMark(String mark);
    /**
     * 设置传入的线程池
     * @param service 线程池
     * @return
     */
    public ExecuteIOTask setService(ScheduledExecutorService service) {
        this.service = service;
        return this;
    }

    /**
     * 添加指令
     * @param command 指令
     */
    public void addCommand(Command command){
        // The command is not run here; it waits in the queue until a tick finds it at the head.
        commands.add(command);
    }

    /**
     * 添加任务设备
     * @param device 设备对象
     * @return ExecuteIOTask线程
     */
    public ExecuteIOTask addDevice(Device device){
        // A null device is ignored, but the task is still returned so chained calls keep working.
        if (null == device){
            return this;
        }
        // Adding a device whose id is already present replaces the earlier entry.
        devices.put(String.valueOf(device.getDeviceId()), device);
        return this;
    }

    /**
     * 从任务移除设备
     * @param deviceId 设备Id
     */
    public void removeDevice(String deviceId){
        // The guard is needed because ConcurrentHashMap.remove throws NullPointerException on a
        // null key. An id that is not present is a no-op.
        if (null == deviceId){
            return;
        }
        devices.remove(deviceId);
    }

    /**
     * 开启线程任务
     * @return
     */
    public ExecuteIOTask open(){
        // Without a service, open only returns the task and nothing is ever polled or executed.
        if (service != null) {
            // With scheduleAtFixedRate, a tick that runs longer than 600 ms delays the next one
            // rather than overlapping it. An exception that escapes this lambda suppresses all
            // later ticks, which is why the IO calls below are wrapped in try blocks.
            future = service.scheduleAtFixedRate(() -> {
                if (commands.size() > 0) {
                    // removeFirst throws when the deque is empty; the size check makes this safe
                    // only while this tick is the sole remover.
                    val command = commands.removeFirst();
                    if (command instanceof ReadPropertyCommand) {
                        val readCommand = (ReadPropertyCommand) command;
                        IOOperator operator = DeviceOperatorFactory.createOperator(readCommand.getDeviceId(), (DeviceProtocol) readCommand.getProtocol());
                        // The shared reply object is reset field by field so that nothing from the
                        // previous command carries over into this reply.
                        val reply = readPropertyMessageReply;
                        reply.setDeviceId(readCommand.getDeviceId());
                        reply.setMessageId(readCommand.getMessageId());
                        reply.setTimestamp(String.valueOf(System.currentTimeMillis()));
                        reply.setEdgeId(ReallinksEventBus.getProductInfo().getEdge().getEdgeId());
                        reply.getProperties().clear();
                        reply.setRetCode(0);
                        reply.setRetMsg("");
                        Device device = devices.get(readCommand.getDeviceId());
                        // A command for a device no longer in this task is dropped, as the IO
                        // servers drop one that matches no task.
                        if (device == null) return;
                        // The operator reads with the device's own expand settings, which are set
                        // here before any IO takes place.
                        operator.setExpands(device.getExpands());

                        try {
                            // Only the properties named in the command are read, not the device's
                            // full metadata list. If batchRead returns null, result.get throws,
                            // and that path is reported as a READ failure.
                            Map<String, Object> result = (Map<String, Object>) operator.batchRead(device, new ArrayList<>(readCommand.getProperties().values()));
                            readCommand.getProperties().values().forEach(property -> {
                                // A property missing from the result becomes null, is skipped,
                                // keeps its cached value, and is left out of the reply.
                                Object resultValue = result.get(property.getId());
                                resultValue = convertValue(property, resultValue);
                                if (resultValue == null){
                                    return;
                                }
                                if (property.getMetaDataType() instanceof StringType) {
                                    StringType stringType = (StringType) property.getMetaDataType();
                                    resultValue = stringType.convert(null,null,resultValue);
                                }
                                property.setValue(resultValue);
                                reply.getProperties().put(property.getId(), property.getValue());
                                // Each successfully converted property clears the device error and
                                // the state detail, so one good value marks the whole read as
                                // healthy.
                                device.setErrorType(ErrorType.NONE);
                                device.getState().setDetail("");
                            });
                        } catch (Exception e) {
                            LOG.error("schedule read properties exception->", e);
                            // On failure, the reply carries the READ code and the full exception
                            // text, and it lists every requested property with its last cached
                            // value. Properties converted before the exception keep their new
                            // values.
                            device.setErrorType(ErrorType.READ);
                            reply.setRetCode(ErrorType.READ.code);
                            reply.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                            new ArrayList<PropertyMetadata>(readCommand.getProperties().values()).forEach(propertyMetadata -> reply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue()));
                        } finally {
                            // Posting in finally means every read command for a known device
                            // produces exactly one reply, whether it succeeded or failed.
                            EventBusUtil.post(reply);
                        }
                    }

                    // This is a separate check from the read branch; a command is only one of the
                    // two types, so at most one branch runs.
                    if (command instanceof WritePropertyCommand) {
                        val writeCommand = (WritePropertyCommand) command;
                        val reply = writePropertyMessageReply;
                        reply.setDeviceId(writeCommand.getDeviceId());
                        reply.setMessageId(writeCommand.getMessageId());
                        reply.setTimestamp(String.valueOf(System.currentTimeMillis()));
                        reply.setEdgeId(ReallinksEventBus.getProductInfo().getEdge().getEdgeId());
                        reply.getProperties().clear();
                        reply.setRetCode(0);
                        reply.setRetMsg("");
                        Device device = devices.get(writeCommand.getDeviceId());
                        if (device == null) return;
                        IOOperator operator = DeviceOperatorFactory.createOperator(writeCommand.getDeviceId(), (DeviceProtocol) writeCommand.getProtocol());
                        operator.setExpands(device.getExpands());
                        List<PropertyMetadata> successList = new ArrayList<>();
                        // Properties are written one at a time, so a failure on one does not stop
                        // the writes to the rest.
                        new ArrayList<>(writeCommand.getProperties().values()).forEach(propertyMetadata -> {
                            // The reply is cleared for each property, so a failure reply names
                            // only the property that failed.
                            reply.getProperties().clear();
                            try {
                                Object sValue;
                                if (propertyMetadata.getMetaDataType() instanceof NumberType) {
                                    // Numeric values are scaled through the command's capability
                                    // id before they are written. Other types are written exactly
                                    // as given.
                                    sValue = propertyMetadata.getScaleWriteValue(writeCommand.getCapabilityId(), propertyMetadata.getSValue());
                                } else {
                                    sValue = propertyMetadata.getSValue();
                                }
                                operator.control(device, propertyMetadata, sValue);
                                successList.add(propertyMetadata);
                                // The notification and the cached value use the unscaled value, so
                                // later polls compare against what the caller asked for. Neither
                                // step runs if control throws.
                                noticeUpdatePropertyValue(device.getDeviceId(), propertyMetadata, propertyMetadata.getSValue());
                                propertyMetadata.setValue(propertyMetadata.getSValue());
                            } catch (Exception e) {
                                LOG.error("schedule write properties exception->", e);
                                device.setErrorType(ErrorType.WRITE);
                                reply.setRetCode(ErrorType.WRITE.code);
                                reply.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                                // A failure is posted at once with the property's previous value.
                                // For example, a command with three properties where one write
                                // fails posts one WRITE reply and then one success reply listing
                                // the other two.
                                reply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getValue());
                                EventBusUtil.post(reply);
                            }
                        });
                        // A command with no successful writes posts only its failure replies, and
                        // a command with no properties posts nothing.
                        if (successList.size() > 0) {
                            reply.getProperties().clear();
                            reply.setRetCode(ErrorType.NONE.code);
                            reply.setRetMsg("");
                            successList.forEach(propertyMetadata -> reply.getProperties().put(propertyMetadata.getId(), propertyMetadata.getSValue()));
                            EventBusUtil.post(reply);
                            // The error type is reset to NONE here, which overrides any WRITE
                            // error set earlier in the same command.
                            device.setErrorType(ErrorType.NONE);
                            device.getState().setDetail("");
                        }

                    }
                } else {
                    // Polling reads every registered device on each tick where no command is
                    // waiting.
                    devices.values().forEach(device -> {
                        DeviceMetadata deviceMetadata = device.getDeviceMetadata();
                        List<PropertyMetadata> properties = deviceMetadata.getProperties();

                        // One report object is reused for every device in this loop, and it is
                        // reset before each device is read.
                        val reportMessage = reportPropertyMessage;
                        reportMessage.setDeviceId(String.valueOf(device.getDeviceId()));
                        // The empty message id and zero code mark this as an unsolicited report
                        // rather than a reply to a command.
                        reportMessage.setMessageId("");
                        reportMessage.setRetCode(0);
                        reportMessage.setRetMsg("");
                        reportMessage.setTimestamp(String.valueOf(System.currentTimeMillis()));
                        reportMessage.getProperties().clear();
                        IOOperator operator = DeviceOperatorFactory.createOperator(String.valueOf(device.getDeviceId()), (DeviceProtocol) device.getProtocol().get());
                        String timeStr = String.valueOf(System.currentTimeMillis());
                        operator.setExpands(device.getExpands());

                        try {
                            Map<String, Object> batchResult = (Map<String, Object>) operator.batchRead(device, properties);
                            // A null batch result skips this device for the tick: nothing is
                            // reported and its state and error are left unchanged.
                            if (batchResult == null){
                                return;
                            }
                            properties.forEach(property -> {
                                Object resultValue = batchResult.get(property.getId());
                                // 对不同类型的数据进行转化
                                resultValue = convertValue(property, resultValue);
                                if (resultValue == null) {
                                    return;
                                }
                                // Only values that differ by equals from the cached value are
                                // reported. For example, with a cached null, reading 22 reports it
                                // without a notice; reading 23 next reports it and sends a notice;
                                // reading 23 again sends nothing.
                                if (!resultValue.equals(property.getValue())) {
                                    if (property.getValue() != null) {
                                        //点位发生变化，通知
                                        noticeUpdatePropertyValue(device.getDeviceId(), property, resultValue);
                                    }
                                    property.setValue(resultValue);
                                    reportMessage.getProperties().put(property.getId(), property.getValue());
                                }
                            });
                            // A report with no changes is still posted when the device was in an
                            // error state. This empty, zero-code report signals recovery, and
                            // because the error is reset below, it is sent only once.
                            if (reportMessage.getProperties().size()> 0){
                                EventBusUtil.post(reportMessage);
                            }else if (device.getErrorType() != ErrorType.NONE){
                                // 如果信息没有发生变化，则仅记录最初异常上报
                                EventBusUtil.post(reportMessage);
                            }
                            // Only a device moving from OFFLINE or UNKNOWN to ONLINE posts an
                            // OnlineMessage, so a device that stays online does not repeat it.
                            if (device.getState() == DeviceState.OFFLINE || device.getState() == DeviceState.UNKNOWN) {
                                device.setState(DeviceState.ONLINE);
                                OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                                onlineMessage.setOnlineAt(timeStr);
                                onlineMessage.setRetCode(0);
                                onlineMessage.setRetMsg("");
                                EventBusUtil.post(onlineMessage);
                            }
                            device.setErrorType(ErrorType.NONE);
                            device.getState().setDetail("");

                        } catch (Exception e) {
                            // A ConnectException takes the device offline and posts the offline
                            // message once; repeated connect failures while already OFFLINE skip
                            // this block.
                            if (e instanceof ConnectException) {
                                if (device.getState() != DeviceState.OFFLINE) {
                                    device.setState(DeviceState.OFFLINE);
                                    device.setErrorType(ErrorType.CONNECT);
                                    device.getState().setDetail("schedule connect failure");
                                    EventBusUtil.post(reportMessage);
                                    OfflineMessage offlineMessage = OfflineMessage.of("", String.valueOf(device.getDeviceId()));
                                    offlineMessage.setOfflineAt(timeStr);
                                    offlineMessage.setRetCode(ErrorType.CONNECT.code);
                                    offlineMessage.setRetMsg("schedule connect failure");
                                    EventBusUtil.post(offlineMessage);
                                }
                            } else {
                                // Any other exception means the device answered, so an offline or
                                // unknown device is still marked ONLINE before the read error is
                                // recorded.
                                if (device.getState() == DeviceState.OFFLINE || device.getState() == DeviceState.UNKNOWN) {
                                    device.setState(DeviceState.ONLINE);
                                    OnlineMessage onlineMessage = OnlineMessage.of("", String.valueOf(device.getDeviceId()));
                                    onlineMessage.setOnlineAt(timeStr);
                                    onlineMessage.setRetCode(0);
                                    onlineMessage.setRetMsg("");
                                    EventBusUtil.post(onlineMessage);
                                }
                            }
                            device.setErrorType(ErrorType.READ);
                            reportMessage.setRetCode(ErrorType.READ.code);
                            reportMessage.setRetMsg(CommonUtils.getExceptionAllinformation(e));
                            // 上报失败信息只记录最初时间，后续连续的失败就不再记录
                            if (!CommonUtils.getExceptionAllinformation(e).equals(device.getState().getDetail())) {
                                device.getState().setDetail(CommonUtils.getExceptionAllinformation(e));
                                EventBusUtil.post(reportMessage);
                            }
                        }
                    });
                }

            }, 5000, 600, TimeUnit.MILLISECONDS);
        }
        return this;


    }

    /**
     * A null value passes through as null, which tells callers to skip the property. Each metadata
     * type applies its own convert, and only numbers use the property's scaling-factor and B
     * expands.
     */
    protected Object convertValue(PropertyMetadata property, Object resultValue) {
        if(resultValue == null)
            return null;
        if (property.getMetaDataType() instanceof NumberType) {
            NumberType numberType = (NumberType) property.getMetaDataType();
            Object bExpand = property.getExpands().get(ExpandType.B.getName());
            resultValue = numberType.convert(property.getExpands().get(ExpandType.SCALINGFACTOR.getName()), bExpand, resultValue);
        }
        if (property.getMetaDataType() instanceof ArrayType) {
            ArrayType arrayType = (ArrayType) property.getMetaDataType();
            resultValue = arrayType.convert(null,null,resultValue);
        }
        if (property.getMetaDataType() instanceof BooleanType) {
            BooleanType boolType = (BooleanType) property.getMetaDataType();
            resultValue = boolType.convert(null,null,resultValue);
        }
        if (property.getMetaDataType() instanceof StringType) {
            StringType stringType = (StringType) property.getMetaDataType();
            resultValue = stringType.convert(null,null,resultValue);
        }
        if(property.getMetaDataType() instanceof EnumType){
            EnumType enumType = (EnumType) property.getMetaDataType();
            resultValue = enumType.convert(null,null,resultValue);
        }
        return resultValue;
    }

    /**
     * Only the listed property ids trigger a notification. The notification is a map holding
     * deviceId and the property id mapped to the new value.
     */
    protected void noticeUpdatePropertyValue(String deviceId, PropertyMetadata property, Object value) {
        if(property.getId().equals( "suAirSetFanSp")
                || property.getId().equals( "frAirValStat")
                || property.getId().equals( "reAirValStat")
                || property.getId().equals( "tempSet")
                || property.getId().equals( "coSetFanSp")
                || property.getId().equals( "heSetFanSp")
                || property.getId().equals( "switch")
                || property.getId().equals( "suTarTemp")
                || property.getId().equals( "suTarTempCo")
                || property.getId().equals( "suTarTempHe")
                || property.getId().equals( "reTarTemp")){
            HashMap<String, Object> content = new HashMap<>();
            content.put("deviceId", deviceId);
            // Ids ending in FanSp are cast to EnumType, and the value is replaced by its element
            // key, so receivers get the enum key instead of the raw value.
            if(property.getId().endsWith("FanSp")){
                EnumType enumType = (EnumType) property.getMetaDataType();
                String elementKey = enumType.getElementKey(value);
                content.put(property.getId(), elementKey);
            }else {
                content.put(property.getId(), value);
            }

            EventBusUtil.post(content);
        }
    }

    /**
     * 停止线程池任务
     */
    public void stop(){
        // cancel(false) lets a tick that is already running finish. Nulling the handle makes a
        // repeated stop a no-op and lets open schedule again. Registered devices and queued
        // commands are kept.
        if(future != null){
            future.cancel(false);
            future = null;
        }
    }

}
