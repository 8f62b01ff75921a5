/*
 * Keeps the device's RS485 settings as numeric codes, starting from 9600 baud, parity code 0, 8
 * data bits, 1 stop bit and a timeout of 10 tenths. The string setters turn UI labels into codes,
 * getParametersCommand packs the codes into the outgoing SetParameters frame, and setParameters
 * decodes a reply block back into the fields. The label getters map the codes back to text through
 * the static lookup switches.
 */
package it.zalmevan.modbus.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Parametri RS485 del dispositivo e comandi che li trasportano:
 * 8 byte (baudrate big-endian, parity, data bits, stop bits, timeout in decimi di secondo)
 * racchiusi in un blocco '{' ... '}' seguito dal CRC Modbus.
 */
public class DeviceSerialCommunication {

    private static final String SET_PARAMETERS = "SetParameters";

    int baudrate    = 9600;
    int parity      = 0;
    int databits    = 8;
    int stopbits    = 1;
    int timeout     = 10;

    public DeviceSerialCommunication(){

    }

    public void SetBaudrate(int baudrate){
        this.baudrate = baudrate;
    }

    public void SetParity(String parity){
        // The parity code is the label's position in SerialCom.ParityList, so that list's order
        // must match the codes in getParity(int): 0 None, 1 Odd, 2 Even.
        this.parity = SerialCom.ParityList.indexOf(parity);
    }

    public void SetDataBits(String databits){
        // Any label other than exactly "7 bits" gives 8.
        this.databits = "7 bits".equals(databits) ? 7 : 8;
    }

    public void SetStopBits(String stopbits){
        this.stopbits = "2 stop bit".equals(stopbits) ? 2 : 1;
    }

    // timeout in secondi (valore dello spinner), salvato in decimi di secondo
    public void SetTimeout(String timeout){
        // For example "2.5" gives 25; parseDouble throws on non-numeric text, and only 0 to 255
        // tenths survive the one-byte encoding.
        this.timeout = (int) Math.round(Double.parseDouble(timeout) * 10);
    }

    public byte[] getParameters(){
        byte[] config = new byte[8];

        int i = 0;
        // Big-endian, most significant byte first: 9600 is 0x00002580, giving 00 00 25 80.
        config[i++] = (byte) (baudrate >> 24);
        config[i++] = (byte) (baudrate >> 16);
        config[i++] = (byte) (baudrate >> 8);
        config[i++] = (byte) (baudrate);

        // Only the low 8 bits of each remaining value are sent.
        config[i++] = (byte) (0x00FF & parity);
        config[i++] = (byte) (0x00FF & databits);
        config[i++] = (byte) (0x00FF & stopbits);
        config[i++] = (byte) (0x00FF & timeout);

        return config;
    }

    // "SetParameters" seguito dal blocco: '{', 8 byte, '}', CRC
    public byte[] getParametersCommand(){
        byte[] word = SET_PARAMETERS.getBytes(StandardCharsets.US_ASCII);
        // The 12 extra bytes hold '{', the 8 parameters, '}' and the 2 CRC bytes; copyOf fills
        // them with zeros.
        byte[] command = Arrays.copyOf(word, word.length + 12);

        int i = word.length;
        command[i] = 123;// 0x7B
        System.arraycopy(getParameters(), 0, command, i + 1, 8);
        command[i + 9] = 125;// 0x7D

        // The CRC input starts at '{', leaving out the ASCII word, and runs to the array end,
        // including the two CRC slots that are still zero here.
        byte[] crc = Modbus.getCRC(Arrays.copyOfRange(command, i, command.length));
        command[i + 10] = crc[0];
        command[i + 11] = crc[1];

        return command;
    }

    // legge la risposta a GetParameters, false se non e' un blocco valido
    public boolean setParameters(byte[] block){
        // Same layout as the frame built above without the word: '{' at 0, parameters at 1 to 8,
        // '}' at 9, CRC at 10 and 11.
        if (block.length != 12 || block[0] != 123 || block[9] != 125 || !Modbus.checkCRC(block))
            return false;

        int i = 1;
        // The masks stop sign extension, so byte 0x80 counts as 128, not -128.
        int newBaudrate = ((0x00FF & block[i]) << 24) | ((0x00FF & block[i + 1]) << 16)
                        | ((0x00FF & block[i + 2]) << 8) | (0x00FF & block[i + 3]);
        int newParity   = 0x00FF & block[i + 4];
        int newDatabits = 0x00FF & block[i + 5];
        int newStopbits = 0x00FF & block[i + 6];
        // Codes are checked before any field is assigned, so a rejected block leaves the current
        // settings untouched; baudrate and timeout are not range checked.
        if (getParity(newParity) == null || getDataBits(newDatabits) == null || getStopBits(newStopbits) == null)
            return false;

        baudrate = newBaudrate;
        parity   = newParity;
        databits = newDatabits;
        stopbits = newStopbits;
        timeout  = 0x00FF & block[i + 7];
        return true;
    }

    public Integer getBaudrate(){
        return baudrate;
    }

    public String getParity(){
        return getParity(parity);
    }

    public String GetDataBits(){
        return getDataBits(databits);
    }

    public String GetStopBits(){
        return getStopBits(stopbits);
    }

    public Double GetTimeout(){
        // Tenths to seconds: 25 gives 2.5.
        return timeout / 10.0;
    }

    public static String getParity(int parity){
        switch (parity){
            case 0:     return "None";
            case 1:     return "Odd";
            case 2:     return "Even";
            default:    return null;
        }
    }

    public static String getDataBits(int databits){
        switch (databits){
            case 7:     return "7 bits";
            case 8:     return "8 bits";
            default:    return null;
        }
    }

    public static String getStopBits(int stopbits){
        switch (stopbits){
            case 1:     return "1 stop bit";
            case 2:     return "2 stop bit";
            default:    return null;
        }
    }
}
