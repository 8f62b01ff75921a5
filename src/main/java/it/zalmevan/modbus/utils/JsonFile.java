package it.zalmevan.modbus.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JsonFile {

    public String appName;
    public String appVersion;
    public String genDate;

    public RS485Parameters rs485Parameters;
    public String period;

    public List<RadioFrame> radioFrames = new ArrayList<>();

    public JsonFile() {
        this.appName = "Nettrotter IoTools";
        this.appVersion = "1.1";
        this.period = "1.0";
        this.genDate = (new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()));
        this.rs485Parameters = new RS485Parameters();
    }

    /**
     * @return the rs485Parameters
     */
    public RS485Parameters getRs485Parameters() {
        return rs485Parameters;
    }

    /**
     * @param rs485Parameters the rs485Parameters to set
     */
    public void setRs485Parameters(RS485Parameters rs485Parameters) {
        this.rs485Parameters = rs485Parameters;
    }

    /**
     * @return the period
     */
    public String getPeriod() {
        return period;
    }

    /**
     * @param period the period to set
     */
    public void setPeriod(String period) {
        this.period = period;
    }

    /**
     * @return the genDate
     */
    public String getGenDate() {
        return genDate;
    }

    /**
     * @param genDate the genDate to set
     */
    public void setGenDate(String genDate) {
        this.genDate = genDate;
    }

    /**
     * @return the radioFrames
     */
    public List<RadioFrame> getRadioFrames() {
        return radioFrames;
    }

    /**
     * @param radioFrames the radioFrames to set
     */
    public void setRadioFrames(List<RadioFrame> radioFrames) {
        this.radioFrames = radioFrames;
    }

    public static class RS485Parameters {

        public String baudrate;
        public String parity;
        public String dataBits;
        public String stopBits;
        public String timeout;

        /**
         * @return the baudrate
         */
        public String getBaudrate() {
            return baudrate;
        }

        /**
         * @param baudrate the baudrate to set
         */
        public void setBaudrate(String baudrate) {
            this.baudrate = baudrate;
        }

        /**
         * @return the timeout
         */
        public String getTimeout() {
            return timeout;
        }

        /**
         * @param timeout the timeout to set
         */
        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }

        /**
         * @return the parity
         */
        public String getParity() {
            return parity;
        }

        /**
         * @param parity the parity to set
         */
        public void setParity(String parity) {
            this.parity = parity;
        }

        /**
         * @return the dataBits
         */
        public String getDataBits() {
            return dataBits;
        }

        /**
         * @param dataBits the dataBits to set
         */
        public void setDataBits(String dataBits) {
            this.dataBits = dataBits;
        }

        /**
         * @return the stopBits
         */
        public String getStopBits() {
            return stopBits;
        }

        /**
         * @param stopBits the stopBits to set
         */
        public void setStopBits(String stopBits) {
            this.stopBits = stopBits;
        }

    }

    public static class RadioFrame {

        public Integer index = 0;
        public Integer modbusFrame = 0;
        public Integer radioHeader = 0;
        public String data = "";

        /**
         * @return the index
         */
        public Integer getIndex() {
            return index;
        }

        /**
         * @param index the index to set
         */
        public void setIndex(Integer index) {
            this.index = index;
        }

        /**
         * @return the modbusFrame
         */
        public Integer getModbusFrame() {
            return modbusFrame;
        }

        /**
         * @param modbusFrame the modbusFrame to set
         */
        public void setModbusFrame(Integer modbusFrame) {
            this.modbusFrame = modbusFrame;
        }

        /**
         * @return the radioHeader
         */
        public Integer getRadioHeader() {
            return radioHeader;
        }

        /**
         * @param radioHeader the radioHeader to set
         */
        public void setRadioHeader(Integer radioHeader) {
            this.radioHeader = radioHeader;
        }

        /**
         * @return the data
         */
        public String getData() {
            return data;
        }

        /**
         * @param data the data to set
         */
        public void setData(String data) {
            this.data = data;
        }

    }

}
