package com.jalnedex.edgehvac.hvac.common.model;

/**
 * Base of the messages parsed from the cloud (FunctionMsg, productMsg); it holds no fields of its
 * own.
 */
public abstract class BaseMsg {
}
