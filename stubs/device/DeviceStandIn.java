// Stand-in for the NETTROTTER STM32 radio IoT device (not the real firmware).
// It speaks the device's USB serial protocol on standard input and output;
// stubs/device/run joins it to the pseudo-terminal /dev/ttyACM0.
// Text commands end in CR LF: GetDeviceInfo, GetParameters, GetDataMemory.
// "SetParameters" + parameter block, a 514-byte memory image and 8-byte Modbus RTU
// frames are stored or answered as the device does; the RS485 slave is simulated.

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DeviceStandIn {

    static final String INFO = "NETTROTTER IoT stand-in v1.0";
    static final int IMAGE_LENGTH = 514;
    static final int PARAMS = 12; // the 8 parameter bytes in the image
    static final String[] WORDS = {"GetDeviceInfo\r\n", "GetParameters\r\n", "GetDataMemory\r\n", "SetParameters"};

    static final OutputStream out = new FileOutputStream(FileDescriptor.out);
    // the device's memory: period, RS485 parameters and frame slots
    static byte[] image = new byte[IMAGE_LENGTH];

    public static void main(String[] args) throws IOException {
        buildDefaultImage();
        InputStream in = System.in;
        byte[] pending = new byte[0];
        byte[] chunk = new byte[1024];
        int n;
        long last = 0;
        while ((n = in.read(chunk)) > 0) {
            // a request comes in one piece: a pause drops an unfinished one
            if (System.nanoTime() - last > 200_000_000L) pending = new byte[0];
            last = System.nanoTime();
            pending = Arrays.copyOf(pending, pending.length + n);
            System.arraycopy(chunk, 0, pending, pending.length - n, n);
            pending = handle(pending);
        }
    }

    // period 10 minutes, 9600 bps, None, 8 bits, 1 stop bit, 1.0 s, no frames
    static void buildDefaultImage() {
        image[0] = '{';
        for (int slot = 0; slot < 51; slot++) {
            image[slot * 10 + 1] = '{';
            image[slot * 10 + 10] = '}';
        }
        image[9] = 10;
        byte[] params = {0, 0, (byte) 0x25, (byte) 0x80, 0, 8, 1, 10};
        System.arraycopy(params, 0, image, PARAMS, 8);
        image[IMAGE_LENGTH - 3] = '}';
        setCrc(image);
    }

    // answers every complete request at the start of the buffer, returns what is left
    static byte[] handle(byte[] buf) throws IOException {
        while (buf.length > 0) {
            int used = request(buf);
            if (used == 0) return buf;
            buf = Arrays.copyOfRange(buf, used, buf.length);
        }
        return buf;
    }

    // bytes taken by the first request, 0 while it is incomplete
    static int request(byte[] buf) throws IOException {
        for (String word : WORDS) {
            byte[] w = word.getBytes(StandardCharsets.US_ASCII);
            int len = Math.min(w.length, buf.length);
            if (!Arrays.equals(buf, 0, len, w, 0, len)) continue;
            if (buf.length < w.length) return 0;
            switch (word) {
                case "GetDeviceInfo\r\n":
                    log("GetDeviceInfo");
                    send(INFO.getBytes(StandardCharsets.US_ASCII));
                    return w.length;
                case "GetParameters\r\n":
                    log("GetParameters");
                    byte[] block = new byte[12];
                    block[0] = '{';
                    System.arraycopy(image, PARAMS, block, 1, 8);
                    block[9] = '}';
                    setCrc(block);
                    send(block);
                    return w.length;
                case "GetDataMemory\r\n":
                    log("GetDataMemory");
                    send(image);
                    return w.length;
                default: // SetParameters + block
                    if (buf.length < w.length + 12) return 0;
                    byte[] set = Arrays.copyOfRange(buf, w.length, w.length + 12);
                    if (set[0] == '{' && set[9] == '}' && crcOk(set)) {
                        System.arraycopy(set, 1, image, PARAMS, 8);
                        setCrc(image);
                        log("SetParameters stored");
                    } else {
                        log("SetParameters refused: bad block");
                    }
                    return w.length + 12;
            }
        }
        if (buf[0] == '{') {
            if (buf.length < IMAGE_LENGTH) return 0;
            byte[] received = Arrays.copyOf(buf, IMAGE_LENGTH);
            if (crcOk(received)) {
                image = received;
                log("memory image stored");
                send("ACK".getBytes(StandardCharsets.US_ASCII));
            } else {
                log("memory image refused: bad CRC");
            }
            return IMAGE_LENGTH;
        }
        if (buf.length < 8) return 0;
        modbus(Arrays.copyOf(buf, 8));
        return 8;
    }

    // the RS485 slave: registers hold their own address, odd coils and inputs are on
    static void modbus(byte[] frame) throws IOException {
        if (!crcOk(frame)) {
            log("Modbus frame refused: bad CRC");
            return;
        }
        int function = frame[1] & 0xFF;
        int address = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        int quantity = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
        byte[] answer;
        switch (function) {
            case 1:
            case 2:
                answer = new byte[3 + (quantity + 7) / 8 + 2];
                answer[2] = (byte) ((quantity + 7) / 8);
                for (int k = 0; k < quantity; k++) {
                    if ((address + k) % 2 == 1) answer[3 + k / 8] |= (byte) (1 << (k % 8));
                }
                break;
            case 3:
            case 4:
                answer = new byte[3 + 2 * quantity + 2];
                answer[2] = (byte) (2 * quantity);
                for (int k = 0; k < quantity; k++) {
                    int value = (address + k) & 0xFFFF;
                    answer[3 + 2 * k] = (byte) (value >> 8);
                    answer[4 + 2 * k] = (byte) value;
                }
                break;
            case 5:
            case 6:
            case 15:
                answer = Arrays.copyOf(frame, 8);
                break;
            default:
                log("Modbus function " + function + " not answered");
                return;
        }
        answer[0] = frame[0];
        answer[1] = frame[1];
        setCrc(answer);
        log("Modbus function " + function + " answered");
        send(answer);
    }

    // Modbus CRC-16 (polynomial 0xA001, start 0xFFFF) of all bytes but the last two
    static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (int i = 0; i < data.length - 2; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    // the CRC goes in the last two bytes, low byte first
    static void setCrc(byte[] data) {
        int crc = crc(data);
        data[data.length - 2] = (byte) crc;
        data[data.length - 1] = (byte) (crc >> 8);
    }

    static boolean crcOk(byte[] data) {
        int crc = crc(data);
        return data[data.length - 2] == (byte) crc && data[data.length - 1] == (byte) (crc >> 8);
    }

    static void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    static void log(String what) {
        System.err.println("[device stand-in] " + what);
    }
}
