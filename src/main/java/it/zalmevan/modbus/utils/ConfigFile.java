/*
 * Mutable holder for serial port settings: port name plus baudrate, parity, data bits, stop bits
 * and timeout as plain ints, each read and written through its own getter and setter. Values are
 * stored exactly as given, with no range checks; until set, com is null and every number is zero.
 */
package it.zalmevan.modbus.utils;

public class ConfigFile {

    private String com;
    private int baudrate;
    private int parity;
    private int databits;
    private int stopbits;
    private int timeout;

    public String getCom() {
        return com;
    }

    public void setCom(String com) {
        this.com = com;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getDatabits() {
        return databits;
    }

    public void setDatabits(int databits) {
        this.databits = databits;
    }

    public int getStopbits() {
        return stopbits;
    }

    public void setStopbits(int stopbits) {
        this.stopbits = stopbits;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
