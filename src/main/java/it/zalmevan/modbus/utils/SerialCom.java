/*
 * Manages one serial connection through jSerialComm. The port handle, its name and the line
 * settings (baud rate, data bits, stop bits, parity, read timeout) are static, so every SerialCom
 * instance and the configuration dialog share the same port. A caller first picks a port with
 * setPortName or openConnection. openPort then applies the stored settings and takes the input and
 * output streams that read, nread and write use, while flush, readBytesAvailable, sendString and
 * sendBytes call the port handle directly. Errors are shown through DialogBox.messageBox and reach
 * the caller as false, zero or empty results.
 */
package it.zalmevan.modbus.utils;

import com.fazecast.jSerialComm.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class SerialCom{
	/**
	 * Shared option lists for callers to bind to controls: the 485 list stops at 57600, while
	 * BaudrateList also offers 115200 and 256000.
	 */
	public static ObservableList<Integer> Baudrate485List = FXCollections.observableArrayList(600, 1200,
			2400, 4800, 9600, 19200, 38400, 57600);
	public static ObservableList<Integer> BaudrateList = FXCollections.observableArrayList(600, 1200,
			2400, 4800, 9600, 19200, 38400, 57600, 115200,256000);
	public static ObservableList<String> ParityList = FXCollections.observableArrayList("None", "Odd", "Even");
	public static ObservableList<String> DataBitsList = FXCollections.observableArrayList("7 bits", "8 bits");
	public static ObservableList<String> StopBitsList = FXCollections.observableArrayList("1 stop bit", "2 stop bit");
	
	private static final String	CR					= "\r";
	private static final String	LF					= "\n";
	private static final String	CRLF				= "\r\n";
	/**
	 * Each system port name is tested against these patterns in order, and only the first match
	 * counts, so a name matching two patterns is still listed once.
	 */
	private static final Pattern[] ACCEPTABLE_PORT_NAMES = {
	    Pattern.compile(".*tty\\.usbserial-.+"), // MacOS
	    Pattern.compile(".*tty\\.usbmodem.+"), // MacOS
	    Pattern.compile(".*ttyACM\\d+"), // Linux
	    Pattern.compile(".*ttyUSB\\d+"), // Linux
	    Pattern.compile(".*rfcomm\\d+"), // Bluetooth, linux
	    Pattern.compile(".*COM\\d+") // Windows
	};
	/**
	 * Same patterns as ACCEPTABLE_PORT_NAMES, kept as a separate array that only checkPortIoT
	 * reads.
	 */
	private static final Pattern[] ACCEPTABLE_IOT_PORT_NAMES = {
		    Pattern.compile(".*tty\\.usbserial-.+"), // MacOS
		    Pattern.compile(".*tty\\.usbmodem.+"), // MacOS
		    Pattern.compile(".*ttyACM\\d+"), // Linux
		    Pattern.compile(".*ttyUSB\\d+"), // Linux
		    Pattern.compile(".*rfcomm\\d+"), // Bluetooth, linux
		    Pattern.compile(".*COM\\d+") // Windows
		};
	/**
	 * Static, so the port chosen by setPortName or the dialog is the one every instance opens,
	 * reads and writes.
	 */
	private static SerialPort comPort;
	private static String portName=null;
	/**
	 * Per-instance streams, set only by openPort; read, nread and write use them, so those calls
	 * need openPort to have run on the same instance.
	 */
	private InputStream	in;
	private OutputStream out;
	/**
	 * Settings are static and read only when openPort runs, so a change made later has no effect
	 * on a port that is already open.
	 */
	private static int	portStopBits;
	private static int	portParity;
	private static int	portBaudrate;
	private static int	portDatabits;
	/**
	 * Milliseconds; used as the blocking read timeout in openPort and as the wait limit in
	 * readBytesAvailable.
	 */
	private static int	readTimeout=100;		
	

	public SerialCom() {
	}

	public SerialCom(int portBaudrate, int portParity, int portDatabits, int portStopBits) {
		// Sets the JVM-wide line format that java.util.logging's SimpleFormatter reads, not just a
		// setting for this object.
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$-7s] %5$s %n");
				
		// These go through this but set the static fields, so constructing a SerialCom replaces
		// the settings shared by all instances.
		this.portStopBits = portStopBits;
		this.portParity	  = portParity;
		this.portBaudrate = portBaudrate;
		this.portDatabits = portDatabits;
	}
	
	/**
	 * Discards whatever the driver has buffered by reading it into a throwaway array, so the next
	 * read starts with fresh data.
	 */
	public void flush() {
		
		
		if (comPort!=null && comPort.isOpen()){
			// Sized to the bytes waiting at this moment; bytes that arrive after this call are
			// kept for the next read.
			byte[] buffer = new byte[comPort.bytesAvailable()];
		    
		    try {
		        
		        comPort.readBytes(buffer, buffer.length);
		        
		    } catch (Exception ex) {
		    }
		}
		
		
	}	
	
	public static void setReadTimeout(int readTimeout) {
		SerialCom.readTimeout = readTimeout;
	}	
	
	public static void setPortStopBits(int portStopBits) {
		SerialCom.portStopBits = portStopBits;
	}
	public static void setPortParity(int portParity) {
		SerialCom.portParity = portParity;
	}	
	public static void setPortBaudrate(int portBaudrate) {
		SerialCom.portBaudrate = portBaudrate;
	}
	
	public static void setPortDatabits(int portDatabits) {
		SerialCom.portDatabits = portDatabits;
	}
	/**
	 * Only binds the handle to the name; nothing is opened here. An empty name keeps the previous
	 * port and handle and returns false.
	 */
	public static boolean setPortName(String newPortName) {
		if (!newPortName.isEmpty()) {
				portName = newPortName;
				// Replaces the shared handle without closing the one it had, so close the old port
				// before choosing a new name.
				comPort = SerialPort.getCommPort(portName);
			return true;
		}
		DialogBox.messageBox("ERROR port name=" + portName, Alert.AlertType.ERROR);
		return false;
	}

	public int getReadTimeout() {
		return readTimeout;
	}
	public String getPortName() {
		return portName;
	}
	public int getPortStopBits() {
		return portStopBits;
	}
	public int getPortParity() {
		return portParity;
	}
	public int getPortBaudrate() {
		return portBaudrate;
	}
	public int getPortDatabits() {
		return portDatabits;
	}	
	/**
	 * Expects setPortName to have set comPort first.
	 */
	public boolean isOpen() {
		return comPort.isOpen();
	}
	
	/**
	 * Gives callers the raw shared handle, which lets them bypass the stream-based methods.
	 */
	public static SerialPort getPort() {

		return comPort;
	}

	/**
	 * Needs comPort set by setPortName; returns the library's open result, and false when the port
	 * was already open.
	 */
	public boolean openPort() {
		boolean retPort=false;
		if (!comPort.isOpen()) {
			try {
				// The 0 argument opens with no extra delay after opening.
				retPort = comPort.openPort(0);
				// Parity is passed as the index chosen in the dialog, which lines up with the
				// library constants for none, odd, even, mark and space (0 to 4).
				comPort.setComPortParameters(portBaudrate, portDatabits, portStopBits, portParity);
				in = comPort.getInputStream();
				// The streams are taken once per open, so they belong to the port that was open at
				// this point.
				out = comPort.getOutputStream();
				// Reads block for up to readTimeout milliseconds, and writes get no timeout (0).
				comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, getReadTimeout(), 0);			
			} catch (Exception e) {
				DialogBox.messageBox("ERROR serial port " + portName + "err=" + e, Alert.AlertType.ERROR);
			}
		}else {
			// Opening twice is only warned about; the existing streams stay in use.
			DialogBox.messageBox(portName + "is Open!" ,Alert.AlertType.WARNING);
		}
		return retPort;	
	}

	/**
	 * Removes any data listener before closing, so no callback runs on a closed port.
	 */
	public void closePort() {
		if (comPort != null && comPort.isOpen()) {
			try {
				comPort.removeDataListener();
				comPort.closePort();
			} catch (Exception e) {
				DialogBox.messageBox("Failed to close" + portName, Alert.AlertType.WARNING);
			}
		} else {
			DialogBox.messageBox(portName + "is Closed!" ,Alert.AlertType.WARNING);
		}
	}

	/**
	 * Builds the list the dialog's port box shows, holding the system port names (such as COM3)
	 * that pass both filters.
	 */
	public static ObservableList scanPortObList() {

		SerialPort[] ports = SerialPort.getCommPorts();
		ArrayList LsPort = new ArrayList();
		
		for (SerialPort sp : ports) {
			String portCom=sp.getSystemPortName();
			for (Pattern pt : ACCEPTABLE_PORT_NAMES) {
				if (pt.matcher(portCom).matches()) {
					// A port whose name matches but whose description lacks the text is skipped,
					// and the break stops it from being tested against the other patterns.
					if (sp.getPortDescription().contains("STM32 Virtual ComPort")) {
						LsPort.add(portCom);
					}
					break;	
				}
			}
		}
		
		return FXCollections.observableArrayList(LsPort);
	}
	
	/**
	 * Returns a port name only when exactly one port passes both filters; with zero ports, or two
	 * (COM3 and COM5, for example), it returns null, so the caller cannot guess which device to
	 * use.
	 */
	public static String checkPortIoT() {

		SerialPort[] ports = SerialPort.getCommPorts();
		String IOT = null;
		int countSTM32=0;
		
		for (SerialPort sp : ports) {
			String portCom=sp.getSystemPortName();
			for (Pattern pt : ACCEPTABLE_IOT_PORT_NAMES) {
				if (pt.matcher(portCom).matches()) {
					if (sp.getPortDescription().contains("STM32 Virtual ComPort")) {
						IOT = portCom;
						countSTM32++;
					}
					break;	
				}
			}
		}
		
		// only a single STM32 port identifies the device unambiguously
		if (countSTM32==1) {
			return IOT;
		}	
		else {
			return null;
		}	
	}	

	/**
	 * Chains setPortName and openPort. A false result means either the name was empty or the open
	 * failed, and the user has been told which.
	 */
	public boolean openConnection(String newPortName) {
		if (setPortName(newPortName)) {
			if (!openPort()){
				DialogBox.messageBox("ERROR Open Port" + portName, Alert.AlertType.ERROR);
				return false;
			}
		} else {
			DialogBox.messageBox("ERROR port name=" + portName, Alert.AlertType.ERROR);
			return false;
		}

		return true;
	}


	/**
	 * Returns false with no dialog when no port was ever chosen; a negative count from writeBytes
	 * also yields false.
	 */
	public Boolean sendString(String data) {
		
		if (comPort==null)
			return false;
		if (!comPort.isOpen()) {
			DialogBox.messageBox("Serial port not open, operation FAILED", Alert.AlertType.ERROR);
			return false;
		}	
		try {
			// Encodes with the platform's default charset, so non-ASCII text can give different
			// bytes on different systems.
			final byte[] lsSend = data.getBytes();
			if (comPort.writeBytes(lsSend, lsSend.length) < 0)
				return false;
		} catch (Exception e) {
			DialogBox.messageBox("Send FAIL ERR:" + e, Alert.AlertType.ERROR);
			return false;
		}		
		return true;
	}
	/**
	 * Builds and shows a modal settings dialog in which only the port box can be changed; the
	 * other fields are disabled and show the stored values.
	 */
	public static void dialogConfigCom() {

		 Dialog<ButtonType> dialog = new Dialog<>();
		 
		 dialog.setTitle("Serial Setting");
		 
		 ButtonType buttonConfirm = new ButtonType("Confirm", ButtonBar.ButtonData.OK_DONE);
		 ButtonType buttonCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		 
		 dialog.getDialogPane().getButtonTypes().addAll(buttonConfirm, buttonCancel);
		
		 GridPane grid = new GridPane();
         ColumnConstraints column1 = new ColumnConstraints();
         ColumnConstraints column2 = new ColumnConstraints();
         RowConstraints row1 = new RowConstraints();
         RowConstraints row2 = new RowConstraints();
         RowConstraints row3 = new RowConstraints();
         RowConstraints row4 = new RowConstraints();
         
         column2.setPrefWidth(200);
         grid.getColumnConstraints().addAll(column1, column2);
                  
         grid.getRowConstraints().addAll(row1, row2, row3, row4);
         grid.setHgap(10);
         grid.setVgap(10);
         ObservableList<String> baudrates = FXCollections.observableArrayList("600",
                 "1200",
                 "2400",
                 "4800",
                 "9600",
                 "19200",
                 "38400",
                 "57600",
                 "115200",
                 "256000");
  
         ObservableList<String> parityStrings = FXCollections.observableArrayList("none",
                                                                      "odd",
                                                                      "even",
                                                                      "mark",
                                                                      "space");
         ObservableList<String> dataBitsAvailable = FXCollections.observableArrayList("8",
                 "7",
                 "5",
                 "5");
         ObservableList<String> stopBitAvailable = FXCollections.observableArrayList("1",                                                                      
                                                                      "1.5",
                                                                      "2");
         ComboBox<String> comsPort =new ComboBox();  		 
         
		 // rescan the available ports every time the list is clicked
		 comsPort.setOnMouseClicked((MouseEvent e) -> {
				 // Rescans on every click, so devices plugged in after the dialog opened still
				 // appear; the value is cleared when none are found.
				 ObservableList<String> lsPort=scanPortObList();
				 if (lsPort.isEmpty()) {
					 comsPort.setValue("");
				 }
				 comsPort.setItems(lsPort);
		 });
        comsPort.setMaxWidth(Double.MAX_VALUE);
        ComboBox comboBoxBaudRate =new ComboBox();  
        comboBoxBaudRate.setMaxWidth(Double.MAX_VALUE);
        ComboBox<String> comboBoxParity=new ComboBox<>();  
        comboBoxParity.setMaxWidth(Double.MAX_VALUE);
        ComboBox comboBoxDataBits=new ComboBox();  
        comboBoxDataBits.setMaxWidth(Double.MAX_VALUE);
        ComboBox comboBoxStopBit=new ComboBox();  
        comboBoxStopBit.setMaxWidth(Double.MAX_VALUE);     
        TextField txtTimeOut=new TextField();
        
        comsPort.setItems(scanPortObList()); 
        // Preselects the current port name even when the scan did not return it.
        comsPort.setValue(portName);  
        
        comboBoxBaudRate.setItems(baudrates);
        comboBoxBaudRate.setValue(portBaudrate);
        comboBoxParity.setItems(parityStrings);
        comboBoxParity.setValue(parityStrings.get(0));
        comboBoxDataBits.setItems(dataBitsAvailable);
        comboBoxDataBits.setValue(portDatabits);
        comboBoxStopBit.setItems(stopBitAvailable);
        comboBoxStopBit.setValue(portStopBits);
        txtTimeOut.setText(String.valueOf(readTimeout));
		 
		 // The line settings stay fixed here, but Confirm still reads them back from these
		 // disabled controls.
		 comboBoxBaudRate.setDisable(true);
		 comboBoxParity.setDisable(true);
		 comboBoxDataBits.setDisable(true);
		 comboBoxStopBit.setDisable(true);
		 txtTimeOut.setDisable(true);
		 
		 grid.add(new Label("COM:"), 0, 0);
		 grid.add(comsPort, 1, 0);
		 grid.add(new Label("BaudRate:"), 0, 1);
		 grid.add(comboBoxBaudRate, 1, 1);
		 grid.add(new Label("Parity:"), 0, 2);
		 grid.add(comboBoxParity, 1, 2);
		 grid.add(new Label("DataBits:"), 0, 3);
		 grid.add(comboBoxDataBits, 1, 3);
		 grid.add(new Label("StopBits:"), 0, 4);
		 grid.add(comboBoxStopBit, 1, 4);
		 grid.add(new Label("Timeout:"), 0, 5);
		 grid.add(txtTimeOut, 1, 5);
		 
		 dialog.getDialogPane().setContent(grid);		
		 
		 Platform.runLater(comboBoxBaudRate::requestFocus);		 

	        // On Confirm, all six settings are written back to the static fields; Cancel changes
	        // nothing. The values apply at the next openPort.
	        dialog.setResultConverter(dialogButton -> {
	        	if(dialogButton== buttonConfirm){
	        		// A cleared selection becomes an empty string, which setPortName rejects, so
	        		// the previous port stays chosen.
	        		SerialCom.setPortName(comsPort.getValue() == null ? "" : comsPort.getValue());
	        		SerialCom.setPortBaudrate(Integer.parseInt(comboBoxBaudRate.getSelectionModel().getSelectedItem().toString()));
	        		// Stores the list index (none=0 ... space=4) rather than the text.
	        		SerialCom.setPortParity(comboBoxParity.getSelectionModel().getSelectedIndex());
	        		SerialCom.setPortDatabits(Integer.parseInt(comboBoxDataBits.getSelectionModel().getSelectedItem().toString()));
	        		SerialCom.setPortStopBits(Integer.parseInt(comboBoxStopBit.getSelectionModel().getSelectedItem().toString()));
	        		// The timeout text is parsed as whole milliseconds.
	        		SerialCom.setReadTimeout(Integer.parseInt(txtTimeOut.getText()));
	        	}	
	            return dialogButton;
	        });
	        // Blocks until the dialog closes, so the settings are already updated when this method
	        // returns.
	        dialog.showAndWait();
		
	}	
		
	/**
	 * Returns only the bytes actually received: asking for 10 when 4 arrive before the timeout
	 * gives a 4-byte array; on an exception or a closed port the count stays 0 and the array is
	 * empty.
	 */
	public byte[] read(int nBytes ){
		final byte[] lsRec = new byte[nBytes];
		int nbyte = 0;
		if (comPort.isOpen()){
	    	try { 
				nbyte = in.read(lsRec, 0, lsRec.length);
			} catch (Exception ex) {
			}
	    } else {
			DialogBox.messageBox(portName + "not opened!" ,Alert.AlertType.WARNING);
	    }		
	    return Arrays.copyOf(lsRec, nbyte);
	 }
	
	
	/**
	 * Fills the caller's buffer from the start and returns the count; 0 means either a timeout, an
	 * exception or a closed port, and these cannot be told apart.
	 */
	public int nread(byte[] msg ){
		int nByte = 0;
		if (comPort.isOpen()){
	    	try { 
				nByte = in.read(msg, 0, msg.length);
			} catch (Exception ex) {
			}
	    } else {
			DialogBox.messageBox(portName + "not opened!" ,Alert.AlertType.WARNING);
	    }		
	    return nByte;
	 }	
	
	/**
	 * Waits for the first data, then returns everything buffered at that moment. It may therefore
	 * return fewer bytes than a full reply if the rest is still on the way.
	 */
	public byte[] readBytesAvailable() {
				 
                
                byte[] lsRec = new byte[0];
                int numRead=0;
		 		if (comPort.isOpen()){
				    try {
				    	// wait until data arrives, at most the read timeout
				    	for (int waited = 0; comPort.bytesAvailable() == 0 && waited < getReadTimeout(); waited += 20)
		                    Thread.sleep(20);
				    	
				    	// With a 100 ms timeout the loop above sleeps at most five times (waited
				    	// 0, 20, 40, 60, 80), and if nothing arrived this array has length 0.
				    	lsRec = new byte[comPort.bytesAvailable()];
				    	numRead= comPort.readBytes(lsRec, lsRec.length);
				        
				        System.out.println("Read " + numRead + " bytes.");
						
					     
				    } catch (Exception ex) {ex.printStackTrace();}
		 		} else {
					DialogBox.messageBox(portName + "not opened!" ,Alert.AlertType.WARNING);
		 		}
				        
		return lsRec;
	}
	
	/**
	 * Needs openPort on this instance, since it writes through the out stream; failures are shown,
	 * not thrown.
	 */
	public void write (byte[] buf){
		if (!comPort.isOpen()){
			DialogBox.messageBox(portName + "not opened!" ,Alert.AlertType.WARNING);
			return;
		}
		try {
            out.write(buf);
        } catch (Exception e) {
        	DialogBox.messageBox("ERROR Write " + e.getMessage(), Alert.AlertType.WARNING);
        }
	}	
	
	/**
	 * Sends the first nbyte bytes of data, with the same checks and result rules as sendString.
	 */
	public Boolean sendBytes(byte[] data, int nbyte) {
		
		if (comPort==null)
			return false;
		if (!comPort.isOpen()) {
			DialogBox.messageBox("Serial port not open, operation FAILED", Alert.AlertType.ERROR);
			return false;
		}	
		try {
			if (comPort.writeBytes(data, nbyte) < 0)
				return false;
		} catch (Exception e) {
			DialogBox.messageBox("Send FAIL ERR:" + e, Alert.AlertType.ERROR);
			return false;
		}		
		return true;
	}

	
	/**
	 * Lists the settings as baud, data bits, parity, stop bits, e.g. "9600,8,0,1".
	 */
	@Override
	public String toString	() {

		return portBaudrate + "," + portDatabits + "," + portParity + "," + portStopBits;
	}

}
