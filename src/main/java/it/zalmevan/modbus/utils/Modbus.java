/*
 * Provides Modbus RTU helpers: lists of function-code labels for combo boxes, the CRC-16 used by
 * Modbus, and an 8-byte read-request builder. The request builders leave the last two bytes empty,
 * and getCRC skips those two bytes. This lets the same routine compute a checksum for a new frame
 * and check a received one.
 */
package it.zalmevan.modbus.utils;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Modbus {

    /**
     * Labels for all supported function codes, filled once in the static block below.
     */
    public static ObservableList<String> FunctionCodeList = FXCollections.observableArrayList();
    static {
        FunctionCodeList.addAll("Read Coils (0x01)",
                "Read Discrete Inputs (0x02)",
                "Read Holding Registers (0x03)",
                "Read Input Registers (0x04)",
                "Write Single Coil (0x05)",
                "Write Single Register (0x06)",
                "Write Multiple Coils (0x0F)");
    }
    
    /**
     * Only the four read codes; this list is shared by every combo box that uses it.
     */
    public static ObservableList<String> FunctionCodeReadList = FXCollections.observableArrayList();
    static {
        FunctionCodeReadList.addAll("Read Coils (0x01)",
                "Read Discrete Inputs (0x02)",
                "Read Holding Registers (0x03)",
                "Read Input Registers (0x04)");
    }

    /**
     * Standard Modbus CRC-16 (initial value 0xFFFF, reflected polynomial 0xA001) over all bytes
     * except the last two, which hold the CRC slot. A buffer shorter than two bytes runs no
     * iterations and yields 0xFFFF.
     */
    public static byte[] getCRC(byte[] buf) {
        byte[] crc = {0, 0};
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;

        for (int i = 0; i < buf.length - 2; i++) {
            CRC ^= buf[i] & 0x000000ff;
            for (int j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }

        // Modbus sends the CRC low byte first, so index 0 gets the low byte and index 1 the high
        // byte.
        crc[1] = (byte) ((CRC >> 8) & 0xFF);
        crc[0] = (byte) (CRC & 0xFF);
        return crc;
    }

    /**
     * Same CRC, but it covers every byte of the buffer and returns text rather than bytes.
     */
    public static String getCRC16(byte[] buf) {

        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;

        for (int i = 0; i < buf.length; i++) {
            CRC ^= buf[i] & 0x000000ff;
            for (int j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else {
                    CRC >>= 1;
                }
            }
        }

        String hashcrc = Integer.toHexString(CRC).toUpperCase();

        // toHexString drops leading zeros, so the value is left-padded to four digits; for
        // example, "A2B" becomes "0A2B".
        if (hashcrc.length() != 4) {
            StringBuffer hashBuf = new StringBuffer("0000");
            hashcrc = hashBuf.replace(4 - hashcrc.length(), 4, hashcrc).toString();
        }

        // The two hex pairs are swapped into wire order, so "1A2B" is returned as "2B 1A".
        hashcrc = hashcrc.substring(2, 4) + " " + hashcrc.substring(0, 2);

        return hashcrc;
    }

    /**
     * Request layout: device, function code, address high then low, quantity high then low, CRC
     * low then high; for example, address 0x0010 becomes bytes 0x00 0x10.
     */
    public static byte[] buildMessage(short device, byte functionCode, short address, short quantity) {
        byte[] message = new byte[8];

        message[0] = (byte) device;
        message[1] = functionCode;
        message[2] = (byte) (address >> 8);
        message[3] = (byte) (address);
        message[4] = (byte) (quantity >> 8);
        message[5] = (byte) (quantity);

        byte[] crc = Modbus.getCRC(message);

        message[message.length - 2] = crc[0];
        message[message.length - 1] = crc[1];

        return message;
    }

    /**
     * Builds the same 8-byte request as buildMessage; only the parameter order differs, with the
     * function code first.
     */
    public static byte[] build_message(byte functionCode, short device, short address, short quantity) {
        
        byte[] message = new byte[8];

        message[0] = (byte) device;
        message[1] = functionCode;
        message[2] = (byte) (address >> 8);
        message[3] = (byte) (address);
        message[4] = (byte) (quantity >> 8);
        message[5] = (byte) (quantity);
        
        byte[] crc = Modbus.getCRC(message);
        
        message[message.length - 2] = crc[0];
        message[message.length - 1] = crc[1];
        
        return message;
    }

    /**
     * Returns true when the CRC over all but the last two bytes matches those bytes. A message
     * shorter than two bytes throws when those positions are indexed.
     */
    public static boolean checkCRC(byte data[]) {
        byte[] crc = getCRC(data);

        if (crc[0] == data[data.length - 2] && crc[1] == data[data.length - 1]) {
            return true;
        }
        return false;
    }
    
}
