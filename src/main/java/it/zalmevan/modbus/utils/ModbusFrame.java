/*
 * Holds the fields of one Modbus request (slave device, function code, start address, quantity)
 * and converts them to bytes and back. Function codes are stored as display labels and mapped to
 * numeric codes through getFunctionCodeIndex and convertFunctionCode. sendFrame builds a message
 * with Modbus.build_message, logs it, sends it over serialCom and logs any reply, so logArea and
 * serialCom must be set before the send button is clicked. setData parses the first six bytes of a
 * frame into the fields, and the inner GetData renders the same six-byte layout from the current
 * fields.
 */
package it.zalmevan.modbus.utils;

import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.TextFlow;

import javax.xml.bind.DatatypeConverter;

public class ModbusFrame {
    /**
     * Only the five-argument constructor assigns this; a non-null value there means no send button
     * is created.
     */
    private Integer radioHeader;
    private String  functionCode = "";
    private Integer device = 0;
    private Integer startAddress = 0;
    private Integer quantity = 0;
    private Button  action = null;
    public TextFlow txtLog;
    public ScrollPane scrollPanel;
    public SerialCom serialCom;

    private LogArea logArea = null;

    public GetData getData = new GetData();
    /**
     * Changed only through setByteUsed; the static getByteUsed computes a byte count but does not
     * store it here.
     */
    public Integer byteUsed = 0;

    public ModbusFrame() { }

    /**
     * Wires a 20x20 ">" button to sendFrame and leaves the request fields at their defaults (empty
     * label, zeros) until setters or setData fill them.
     */
    public ModbusFrame(LogArea logArea, SerialCom serialCom){
            this.logArea = logArea;
            this.serialCom = serialCom;

            action = new Button();
            action.setPrefSize(20,20);
            action.setText(">");
            action.setOnMouseClicked(event -> {
                sendFrame();
            });
    }

    /**
     * Does not set logArea or serialCom, so a frame built here needs SetLogArea and the public
     * serialCom field assigned before its button can send.
     */
    public ModbusFrame(Integer radioHeader, String functionCode, Integer device, Integer startAddress, Integer quantity){
        this.radioHeader = radioHeader;
        this.functionCode = functionCode;
        this.device = device;
        this.startAddress = startAddress;
        this.quantity = quantity;

        // only frames without a radio header get a send button
        if (this.radioHeader == null) {
            action = new Button();
            action.setPrefSize(20, 20);
            action.setMinSize(20, 20);
            action.setMaxSize(20, 20);
            action.setText(">");
            action.setOnMouseClicked(event -> sendFrame());
        }
    }

    /**
     * Creates no button, so getAction returns null for frames built this way.
     */
    public ModbusFrame(String functionCode, Integer device, Integer startAddress, Integer quantity){
        this.functionCode  = functionCode;
        this.device        = device;
        this.startAddress  = startAddress;
        this.quantity      = quantity;
    }

    public void SetLogArea(LogArea logArea){
        this.logArea = logArea;
    }

    public Integer getRadioHeader(){
        return this.radioHeader;
    }
    public void setRadioHeader(Integer radioHeader){
        this.radioHeader = radioHeader;
    }
    public String getFunctionCode(){
        return this.functionCode;
    }
    /**
     * Maps the display label back to its Modbus function code, e.g. "Read Holding Registers
     * (0x03)" gives 3; null or any unlisted label gives 0x00.
     */
    public byte getFunctionCodeIndex(){
        if ( null != this.functionCode) {
            switch (this.functionCode) {
                case "Read Coils (0x01)":                   return 0x01;
                case "Read Discrete Inputs (0x02)":         return 0x02;
                case "Read Holding Registers (0x03)":       return 0x03;
                case "Read Input Registers (0x04)":         return 0x04;
                case "Write Single Coil (0x05)":            return 0x05;
                case "Write Single Register (0x06)":        return 0x06;
                case "Write Multiple Coils (0x0F)":         return 0x0F;
                case "Write Multiple Registers (0x10)":     return 0x10;
                default:                                    return 0x00;
            }
        }
        return 0x00;
    }
    /**
     * Static copy of the instance lookup, used by getByteUsed; its label table must stay identical
     * to convertFunctionCode's so labels round-trip.
     */
    static public byte getFunctionCodeIndex(String functionCode){
        if ( null != functionCode) {
            switch (functionCode) {
                case "Read Coils (0x01)":                   return 0x01;
                case "Read Discrete Inputs (0x02)":         return 0x02;
                case "Read Holding Registers (0x03)":       return 0x03;
                case "Read Input Registers (0x04)":         return 0x04;
                case "Write Single Coil (0x05)":            return 0x05;
                case "Write Single Register (0x06)":        return 0x06;
                case "Write Multiple Coils (0x0F)":         return 0x0F;
                case "Write Multiple Registers (0x10)":     return 0x10;
                default:                                    return 0x00;
            }
        }
        return 0x00;
    }

    /**
     * Inverse of getFunctionCodeIndex; an unknown code yields an empty string, which maps back to
     * 0x00.
     */
    public static String convertFunctionCode(byte code){
        switch (code){
            case 0x01:  return "Read Coils (0x01)";
            case 0x02:  return "Read Discrete Inputs (0x02)";
            case 0x03:  return "Read Holding Registers (0x03)";
            case 0x04:  return "Read Input Registers (0x04)";
            case 0x05:  return "Write Single Coil (0x05)";
            case 0x06:  return "Write Single Register (0x06)";
            case 0x0F:  return "Write Multiple Coils (0x0F)";
            case 0x10:  return "Write Multiple Registers (0x10)";
            default:    return "";
        }
    }
    public void setFunctionCode(String functionCode){
        this.functionCode = functionCode;
    }

    public Integer getDevice(){
        return this.device;
    }
    public Button getAction(){
        return this.action;
    }

    public void setDevice(Integer device){
        this.device = device;
    }
    /**
     * Masking with 0xFFFF reads a negative short as unsigned, e.g. (short) -1 stores 65535; the
     * start address and quantity overloads do the same.
     */
    public void setDevice(Short value){
        this.device = 0xFFFF & value;
    }

    public Integer getStartAddress(){
        return this.startAddress;
    }
    public void setStartAddress(Integer startAddress){
        this.startAddress = startAddress;
    }
    public void setStartAddress(Short value){
        this.startAddress = 0xFFFF & value;
    }

    public Integer getQuantity(){
        return this.quantity;
    }
    public void setQuantity(Integer quantity){
        this.quantity = quantity;
    }
    public void setQuantity(Short value){
        this.quantity = 0xFFFF & value;
    }

    public void setAction(Button action){
        this.action = action;
    }

    public Integer getByteUsed(){
        return this.byteUsed;
    }
    public void setByteUsed(Integer byteUsed){
        this.byteUsed = byteUsed;
    }
    /**
     * Returns how many data bytes a read reply carries for the given item count: coils and
     * discrete inputs pack eight per byte, registers take two bytes each, and any other function
     * code gives 0.
     */
    public static Integer getByteUsed(Integer quantity, String functionCode){
        Integer byteUsed = 0;
        switch ( getFunctionCodeIndex(functionCode) ) {
            // read coil/discrete inputs
            case 0x01:
            case 0x02:
                // Bit counts outside 1..2000 give 0. The loop computes ceil(quantity/8): for 10,
                // one pass leaves 2 and counts 1, then the final increment makes 2; for 8 the loop
                // never runs and the result is 1.
                if (quantity > 0 && quantity < 2001) {
                    while (quantity > 8) {
                        quantity -= 8;
                        byteUsed++;
                    }
                    byteUsed++;
                }
                break;
            // read input/holding registers
            case 0x03:
            case 0x04:
                // No range check on registers: a quantity of 5 gives 10 bytes.
                byteUsed = quantity * 2;
                break;

            default:
                break;
        }
        return byteUsed;
    }

    /**
     * Device is cut to its low byte and address and quantity to 16 bits before building. Returns
     * true only when sendBytes reports success and read returns at least one byte; a failed send
     * and an empty read both end at the same ERROR log and return false.
     */
    public boolean sendFrame(){
        byte[] frame = Modbus.build_message(this.getFunctionCodeIndex(),
                                            (short) (0x00FF & this.device),
                                            (short) (0xFFFF & this.startAddress),
                                            (short) (0xFFFF & this.quantity));
        logArea.Print("TX", frame);
        if ( true == serialCom.sendBytes(frame, 8) ) {
            byte[] data = serialCom.read(100);

            if (data.length > 0) {
                logArea.Print("RX", data);
                return true;
            }
        }
        logArea.Print("ERROR", "No Serial Port!");
        return false;
    }

    /**
     * Reads the device from byte 0, the function from byte 1, and big-endian start address and
     * quantity from bytes 2 to 5, so the array needs at least six bytes; e.g. 11 03 00 6B 00 03
     * gives device 17, "Read Holding Registers (0x03)", start 107, quantity 3.
     */
    public void setData(byte[] frame){
        //TODO verify this is a modbus frame
        setDevice(0x00FF & frame[0]);
        setFunctionCode(convertFunctionCode(frame[1]));
        setStartAddress(((0x00FF & frame[2]) << 8) + (0x00FF & frame[3]));
        setQuantity(((0x00FF & frame[4]) << 8) + (0x00FF & frame[5]));
    }

    /**
     * Non-static inner class, so each call reads the outer frame's current fields and reflects any
     * later setter calls.
     */
    protected class GetData{
        private GetData() { }

        @Override
        public String toString(){
            byte[] data = new byte[6];
            data[0] = (byte) (0x00FF & device);
            data[1] = getFunctionCodeIndex();
            data[2] = (byte) ( (0xFFFF & startAddress) >> 8);
            data[3] = (byte) (0xFFFF & startAddress);
            data[4] = (byte) ( (0xFFFF & quantity) >> 8);
            data[5] = (byte) (0xFFFF & quantity);
            return DatatypeConverter.printHexBinary(data);
        }
        /**
         * Same byte layout as toString but returned raw; the two bodies must change together.
         */
        public byte[] toBytes(){
            byte[] data = new byte[6];
            data[0] = (byte) (0x00FF & device);
            data[1] = getFunctionCodeIndex();
            data[2] = (byte) ( (0xFFFF & startAddress) >> 8);
            data[3] = (byte) (0xFFFF & startAddress);
            data[4] = (byte) ( (0xFFFF & quantity) >> 8);
            data[5] = (byte) (0xFFFF & quantity);
            return data;
        }
    }
}
