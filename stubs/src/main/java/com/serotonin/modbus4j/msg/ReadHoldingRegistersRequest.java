/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j.msg;

/**
 * Function 3: read holding registers.
 */
public class ReadHoldingRegistersRequest extends ModbusRequest {

    private final int startOffset;
    private final int numberOfRegisters;

    public ReadHoldingRegistersRequest(int slaveId, int startOffset, int numberOfRegisters) {
        super(slaveId);
        this.startOffset = startOffset;
        this.numberOfRegisters = numberOfRegisters;
    }

    @Override
    public byte[] getPdu() {
        return new byte[] {3, (byte) (startOffset >> 8), (byte) startOffset, (byte) (numberOfRegisters >> 8), (byte) numberOfRegisters};
    }

    @Override
    public ModbusResponse createResponse(byte[] pdu) {
        return new ReadHoldingRegistersResponse(pdu);
    }
}
