/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j;

import java.io.IOException;

import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.ModbusResponse;

public abstract class ModbusMaster {

    /** How long one exchange may wait for the answer, in ms. */
    protected int timeout = 500;
    /** How many times a failed exchange is tried again. */
    private int retries = 2;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public abstract void init() throws Exception;

    public abstract boolean isInitialized();

    public abstract void destroy();

    /**
     * Sends the request and returns the device's answer, which may be an exception reply. The
     * caller opens the connection with init, also after a destroy; a missing or broken answer is
     * tried again up to retries times and then thrown.
     */
    public synchronized ModbusResponse send(ModbusRequest request) throws Exception {
        if (!isInitialized()) {
            throw new IOException("Master not initialised");
        }
        Exception failure = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                return request.createResponse(exchange(request.getSlaveId(), request.getPdu()));
            } catch (Exception e) {
                failure = e;
            }
        }
        // Failures are thrown as they come, such as an IOException, where modbus4j wraps them in
        // ModbusTransportException.
        throw failure;
    }

    /**
     * Sends one protocol data unit (function code and data) and returns the one answered.
     */
    protected abstract byte[] exchange(int slaveId, byte[] pdu) throws Exception;
}
