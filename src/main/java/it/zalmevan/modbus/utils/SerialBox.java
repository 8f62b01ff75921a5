/*
 * Binds a set of JavaFX controls to RS-485 serial settings and converts them to and from an
 * eight-byte configuration block and a JSON parameter object. The constructor fills the combo
 * boxes from SerialCom's lists, installs display converters, and registers handlers that keep the
 * parity, data-bit and stop-bit ints in step with the selections. getConfig packs those ints
 * together with the current baud rate and timeout controls; update reverses that from received
 * bytes and pushes the values back into the controls; getJson copies the displayed values as text.
 */
package it.zalmevan.modbus.utils;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

public class SerialBox {

    private ComboBox            cBcom           = null;
    private ComboBox<Integer>   cBbaudrate      = null;
    private ComboBox<String>    cBparity        = null;
    private ComboBox<String>    cBdatabits      = null;
    private ComboBox<String>    cBstopbits      = null;
    private Spinner<Double>     sPtimeout       = null;


    /**
     * Parity, data bits and stop bits change only through the combo handlers or update, so their
     * initial values must match the defaults the constructor selects (None, 8 bits, 1 stop bit);
     * baudrate and timeout are refreshed from the controls in getConfig.
     */
    int baudrate    = 0;
    int parity      = 0;
    int databits    = 8;
    int stopbits    = 1;
    int timeout     = 0;

    public SerialBox(){

    }

    public SerialBox(ComboBox cBcom,    ComboBox<Integer>   cBbaudrate, ComboBox cBparity,
                     ComboBox   cBdatabits,  ComboBox cBstopbits,
                     Spinner    sPtimeout ){
        this.cBcom          = cBcom;
        this.cBbaudrate     = cBbaudrate;
        this.cBparity       = cBparity;
        this.cBdatabits     = cBdatabits;
        this.cBstopbits     = cBstopbits;
        this.sPtimeout      = sPtimeout;

        // Shows baud rates with a " bps" suffix and strips it when parsing; empty text parses as
        // 0.
        StringConverter<Integer> baudrateConverter = new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                return value.toString() + " bps";
            }

            @Override
            public Integer fromString(String s) {
                String string = s.replaceAll(" bps","").trim();
                if( string.isEmpty()){
                    return 0;
                }
                return Integer.valueOf(string);
            }
        };

        this.cBbaudrate.setConverter(baudrateConverter);
        this.cBbaudrate.setItems(SerialCom.Baudrate485List);
        this.cBbaudrate.setValue(9600);

        this.cBparity.setItems(SerialCom.ParityList);
        // Defaults are set before the handlers are registered, so the handlers do not run for them
        // and the field initializers carry the matching numbers.
        this.cBparity.setValue("None");
        this.cBparity.setOnAction(event -> {
            if( null != this.cBparity.getValue()) {
                // A label outside these cases leaves the field unchanged; the data-bit and
                // stop-bit handlers follow the same rule.
                switch (this.cBparity.getValue()){
                    case "None":    parity = 0; break;
                    case "Odd":     parity = 1; break;
                    case "Even":    parity = 2; break;
                }
            }
        });

        this.cBdatabits.setItems(SerialCom.DataBitsList);
        this.cBdatabits.setValue("8 bits");
        this.cBdatabits.setOnAction(event -> {
            if( null != this.cBdatabits.getValue()) {
                switch (this.cBdatabits.getValue()){
                    case "7 bits": databits = 7; break;
                    case "8 bits": databits = 8; break;
                }
            }
        });

        this.cBstopbits.setItems(SerialCom.StopBitsList);
        this.cBstopbits.setValue("1 stop bit");
        this.cBstopbits.setOnAction(event -> {
            if( null != this.cBstopbits.getValue()) {
                switch (this.cBstopbits.getValue()){
                    case "1 stop bit": stopbits = 1; break;
                    case "2 stop bit": stopbits = 2; break;
                }
            }
        });

        // Timeout in seconds from 0 to 10, starting at 1, in 0.1 steps, which matches the
        // tenth-of-a-second byte that getConfig writes.
        SpinnerValueFactory timeOut = new SpinnerValueFactory.DoubleSpinnerValueFactory(0,10,1,0.1);
        timeOut.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double timeOut) {
                return timeOut.toString() + " s";
            }

            @Override
            public Double fromString(String string) {
                // Removes every "s" character, not just the suffix, before parsing, so "1.5 s"
                // parses as 1.5; empty text gives 0.0.
                String str = string.replaceAll("s","").trim();
                if( str.isEmpty())  return 0.0;
                return Double.valueOf(str);
            }
        });
        this.sPtimeout.setValueFactory(timeOut);
    }

    /**
     * Layout: bytes 0 to 3 hold the baud rate big-endian, then parity, data bits, stop bits and
     * timeout in tenths of a second; e.g. 9600 bps, None, 8 bits, 1 stop bit, 1.0 s gives 00 00 25
     * 80 00 08 01 0A.
     */
    public byte[] getConfig(){
        byte[] config = new byte[8];

        // baudrate e timeout (in decimi di secondo) dai controlli del box
        baudrate = cBbaudrate.getValue();
        // Rounding rather than truncating keeps a value a hair below a tenth, as repeated 0.1
        // steps can produce, from losing one; the 10 s maximum becomes 100, which fits the single
        // byte.
        timeout = (int) Math.round(sPtimeout.getValue() * 10);

        int i = 0;
        config[i++] = (byte) (baudrate >> 24);
        config[i++] = (byte) (baudrate >> 16);
        config[i++] = (byte) (baudrate >> 8);
        config[i++] = (byte) (baudrate);

        config[i++] = (byte) (0x00FF & parity);
        config[i++] = (byte) (0x00FF & databits);
        config[i++] = (byte) (0x00FF & stopbits);
        config[i++] = (byte) (0x00FF & timeout);

        return config;
    }


    /**
     * Reverse of getConfig, reading the same eight-byte layout from offset 12, so config must hold
     * at least 20 bytes. Each value goes into its field and into its control; e.g. a timeout byte
     * of 15 sets the spinner to 1.5.
     */
    public void update(byte[] config){

        // serial settings start at offset 12 of the received data
        int i = 12;
        // Rebuilds the big-endian baud rate one byte at a time: 00 00 25 80 gives 9600.
        baudrate = 0x00FF & config[i];
        baudrate = baudrate << 8;
        baudrate += 0x00FF & config[i + 1];
        baudrate = baudrate << 8;
        baudrate += 0x00FF & config[i + 2];
        baudrate = baudrate << 8;
        baudrate += 0x00FF & config[i + 3];
        cBbaudrate.setValue(baudrate);

        parity = 0x00FF & config[i + 4];
        cBparity.setValue(DeviceSerialCommunication.getParity(parity));

        databits = 0x00FF & config[i + 5];
        cBdatabits.setValue(DeviceSerialCommunication.getDataBits(databits));

        stopbits = 0x00FF & config[i + 6];
        cBstopbits.setValue(DeviceSerialCommunication.getStopBits(stopbits));

        timeout = (0x00FF & config[i + 7]);
        sPtimeout.getValueFactory().setValue(timeout / 10.0);
    }

    /**
     * Copies the controls' displayed values as text, adding the same " bps" and " s" suffixes the
     * converters show.
     */
    public JsonFile.RS485Parameters getJson(){
        JsonFile.RS485Parameters params = new JsonFile.RS485Parameters();

        params.setBaudrate(cBbaudrate.getValue().toString() + " bps");
        params.setParity  ( cBparity.getValue().toString());
        params.setDataBits(cBdatabits.getValue().toString());
        params.setStopBits(cBstopbits.getValue().toString());
        params.setTimeout(sPtimeout.getValue().toString() + " s");

        return params;
    }
}
