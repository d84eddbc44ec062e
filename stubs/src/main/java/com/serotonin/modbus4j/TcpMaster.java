/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.serotonin.modbus4j.ip.IpParameters;

/**
 * Modbus TCP: each PDU behind an MBAP header (transaction id, protocol 0, length, unit id).
 */
class TcpMaster extends ModbusMaster {

    private final IpParameters params;
    private Socket socket;
    private int transactionId = 0;

    TcpMaster(IpParameters params) {
        this.params = params;
    }

    @Override
    public void init() throws Exception {
        socket = new Socket();
        socket.connect(new InetSocketAddress(params.getHost(), params.getPort()), timeout);
        socket.setSoTimeout(timeout);
    }

    @Override
    public boolean isInitialized() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public void destroy() {
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    @Override
    protected byte[] exchange(int slaveId, byte[] pdu) throws Exception {
        boolean done = false;
        try {
            transactionId = (transactionId + 1) & 0xffff;
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(transactionId);
            out.writeShort(0);
            out.writeShort(pdu.length + 1);
            out.writeByte(slaveId);
            out.write(pdu);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer;
            int answerId;
            // an answer to an earlier, timed-out request is skipped
            do {
                answerId = in.readUnsignedShort();
                in.readUnsignedShort();
                answer = new byte[in.readUnsignedShort() - 1];
                in.readUnsignedByte();
                in.readFully(answer);
            } while (answerId != transactionId);
            done = true;
            return answer;
        } finally {
            // a broken exchange leaves the stream out of step, so it is closed until the next init
            if (!done) {
                destroy();
            }
        }
    }
}
