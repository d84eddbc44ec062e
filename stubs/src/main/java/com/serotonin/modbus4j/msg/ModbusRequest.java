/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j.msg;

public abstract class ModbusRequest {

    private final int slaveId;

    protected ModbusRequest(int slaveId) {
        this.slaveId = slaveId;
    }

    public int getSlaveId() {
        return slaveId;
    }

    /**
     * The protocol data unit: function code and data.
     */
    public abstract byte[] getPdu();

    public abstract ModbusResponse createResponse(byte[] pdu);
}
