/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j.msg;

public class WriteRegistersResponse extends ModbusResponse {

    WriteRegistersResponse(byte[] pdu) {
        super(pdu);
    }
}
