/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j;

import com.serotonin.modbus4j.ip.IpParameters;
import com.serotonin.modbus4j.serial.SerialPortWrapper;

public class ModbusFactory {

    /**
     * The two numbers are tuning options that Comunication leaves at 0; this master has none.
     */
    public ModbusMaster createRtuMaster(SerialPortWrapper wrapper, int ignored1, int ignored2) {
        return new RtuMaster(wrapper);
    }

    public ModbusMaster createTcpMaster(IpParameters params, boolean keepAlive) {
        return new TcpMaster(params);
    }
}
