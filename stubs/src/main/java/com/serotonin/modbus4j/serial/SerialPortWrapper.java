/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j.serial;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port as the RTU master uses it: opened and closed by the master, read and written
 * through its streams.
 */
public interface SerialPortWrapper {

    void open() throws Exception;

    void close() throws Exception;

    InputStream getInputStream();

    OutputStream getOutputStream();
}
