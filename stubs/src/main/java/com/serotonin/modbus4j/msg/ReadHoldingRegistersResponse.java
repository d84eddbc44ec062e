/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j.msg;

public class ReadHoldingRegistersResponse extends ModbusResponse {

    private short[] shortData = new short[0];

    ReadHoldingRegistersResponse(byte[] pdu) {
        super(pdu);
        if (!isException()) {
            // pdu: function, byte count, then each register high byte first
            shortData = new short[(pdu[1] & 0xff) / 2];
            for (int i = 0; i < shortData.length; i++) {
                shortData[i] = (short) ((pdu[2 + 2 * i] & 0xff) << 8 | (pdu[3 + 2 * i] & 0xff));
            }
        }
    }

    public short[] getShortData() {
        return shortData;
    }
}
