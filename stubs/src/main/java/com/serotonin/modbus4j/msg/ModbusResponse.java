/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j.msg;

public class ModbusResponse {

    private static final String[] EXCEPTIONS = {"", "Illegal function", "Illegal data address", "Illegal data value", "Slave device failure"};

    /** The device's exception code, or -1 for a normal answer. */
    private final int exceptionCode;

    protected ModbusResponse(byte[] pdu) {
        exceptionCode = (pdu[0] & 0x80) != 0 ? pdu[1] & 0xff : -1;
    }

    public boolean isException() {
        return exceptionCode >= 0;
    }

    public String getExceptionMessage() {
        if (exceptionCode > 0 && exceptionCode < EXCEPTIONS.length) {
            return EXCEPTIONS[exceptionCode];
        }
        // modbus4j names more codes; here they give only a number.
        return "Exception code " + exceptionCode;
    }
}
