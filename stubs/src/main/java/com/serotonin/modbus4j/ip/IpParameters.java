/*
 * Stand-in for com.serotonin.modbus4j, which Maven Central does not serve: only what Comunication
 * calls, written for this project.
 */
package com.serotonin.modbus4j.ip;

public class IpParameters {

    private String host;
    private int port = 502;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
