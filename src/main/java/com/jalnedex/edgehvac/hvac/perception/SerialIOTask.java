package com.jalnedex.edgehvac.hvac.perception;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * IO task of one connection (serial port and channel, or network address): mark is the key the IO
 * server files it under.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class SerialIOTask extends ExecuteIOTask {

    private String mark;

    @Override
    public SerialIOTask setMark(String mark) {
        this.mark = mark;
        return this;
    }
}
