package com.pax.poslink;

/** Stand-in for the PAX POSLink SDK's connection settings: a plain holder that the terminal reads. */
public class CommSetting {
    private String timeOut, destIP, destPort, macAddr, type, baudRate, serialPort;
    private boolean enableProxy;

    public void setTimeOut(String timeOut) { this.timeOut = timeOut; }
    public void setDestIP(String destIP) { this.destIP = destIP; }
    public void setDestPort(String destPort) { this.destPort = destPort; }
    public void setMacAddr(String macAddr) { this.macAddr = macAddr; }
    public void setType(String type) { this.type = type; }
    public void setBaudRate(String baudRate) { this.baudRate = baudRate; }
    public void setSerialPort(String serialPort) { this.serialPort = serialPort; }
    public void setEnableProxy(boolean enableProxy) { this.enableProxy = enableProxy; }
    public String getType() { return type; }
    public String getDestIP() { return destIP; }
    public String getMacAddr() { return macAddr; }
}
