/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j.msg;

/**
 * Function 16: write multiple holding registers.
 */
public class WriteRegistersRequest extends ModbusRequest {

    private final int startOffset;
    private final short[] sdata;

    public WriteRegistersRequest(int slaveId, int startOffset, short[] sdata) {
        super(slaveId);
        this.startOffset = startOffset;
        this.sdata = sdata;
    }

    @Override
    public byte[] getPdu() {
        byte[] pdu = new byte[6 + 2 * sdata.length];
        pdu[0] = 16;
        pdu[1] = (byte) (startOffset >> 8);
        pdu[2] = (byte) startOffset;
        pdu[3] = (byte) (sdata.length >> 8);
        pdu[4] = (byte) sdata.length;
        pdu[5] = (byte) (2 * sdata.length);
        for (int i = 0; i < sdata.length; i++) {
            pdu[6 + 2 * i] = (byte) (sdata[i] >> 8);
            pdu[7 + 2 * i] = (byte) sdata[i];
        }
        return pdu;
    }

    @Override
    public ModbusResponse createResponse(byte[] pdu) {
        return new WriteRegistersResponse(pdu);
    }
}
