/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import com.serotonin.modbus4j.serial.SerialPortWrapper;

/**
 * Modbus RTU over a serial port: slave id, PDU and CRC-16 (low byte first) in each frame.
 */
class RtuMaster extends ModbusMaster {

    private final SerialPortWrapper wrapper;
    private boolean initialized = false;

    RtuMaster(SerialPortWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void init() throws Exception {
        wrapper.open();
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void destroy() {
        initialized = false;
        try {
            wrapper.close();
        } catch (Exception e) {
        }
    }

    @Override
    protected byte[] exchange(int slaveId, byte[] pdu) throws Exception {
        InputStream in = wrapper.getInputStream();
        OutputStream out = wrapper.getOutputStream();
        byte[] frame = new byte[pdu.length + 3];
        frame[0] = (byte) slaveId;
        System.arraycopy(pdu, 0, frame, 1, pdu.length);
        int crc = crc(frame, pdu.length + 1);
        frame[pdu.length + 1] = (byte) crc;
        frame[pdu.length + 2] = (byte) (crc >> 8);
        // bytes still waiting belong to a late answer to an earlier request
        while (in.available() > 0) {
            in.read();
        }
        out.write(frame);
        out.flush();

        // the length is known from the function code: an exception reply has 5 bytes, a read
        // reply 5 plus its byte count, a write reply 8
        byte[] reply = new byte[256];
        int length = 0;
        int expected = 5;
        long deadline = System.currentTimeMillis() + timeout;
        while (length < expected) {
            if (in.available() > 0) {
                reply[length++] = (byte) in.read();
                if (length >= 3) {
                    // Only function 3 is sized as a read reply; any other normal answer is taken
                    // as 8 bytes, unlike modbus4j, which sizes every function.
                    expected = (reply[1] & 0x80) != 0 ? 5 : reply[1] == 3 ? 5 + (reply[2] & 0xff) : 8;
                }
            } else if (System.currentTimeMillis() > deadline) {
                throw new IOException("No answer from slave " + slaveId);
            } else {
                Thread.sleep(1);
            }
        }
        if (reply[0] != frame[0] || crc(reply, length - 2) != ((reply[length - 2] & 0xff) | (reply[length - 1] & 0xff) << 8)) {
            throw new IOException("Bad answer from slave " + slaveId);
        }
        return Arrays.copyOfRange(reply, 1, length - 2);
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return crc;
    }
}
