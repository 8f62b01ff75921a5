/*
 * JavaFX controller for a tool that configures a serial device and tests it over Modbus. It binds
 * the form controls to helper boxes and a device table, and sends text commands, raw byte frames
 * and Modbus requests over one static SerialCom. It also loads and saves JSON configurations. A
 * Timer task runs every 2 s, looks for a serial port and decides whether to auto-connect, retry
 * after the Open button, or just re-enable Open. The FX handlers and the timer thread coordinate
 * only through the volatile flags firstBoot and tryOpen and through the shared port; the serial
 * handshakes themselves are posted back to the FX thread.
 */
package it.zalmevan.modbus;

import com.fasterxml.jackson.databind.ObjectMapper;

import it.zalmevan.modbus.utils.ConfigFile;
import it.zalmevan.modbus.utils.DeviceSerialCommunication;
import it.zalmevan.modbus.utils.DialogBox;
import it.zalmevan.modbus.utils.JsonFile;
import it.zalmevan.modbus.utils.LogArea;
import it.zalmevan.modbus.utils.Modbus;
import it.zalmevan.modbus.utils.ModbusBox;
import it.zalmevan.modbus.utils.ModbusFrame;
import it.zalmevan.modbus.utils.RadioMessage;
import it.zalmevan.modbus.utils.SerialBox;
import it.zalmevan.modbus.utils.SerialCom;
import it.zalmevan.modbus.utils.TableBox;
import it.zalmevan.modbus.utils.TextBoxHex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.UnaryOperator;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.converter.IntegerStringConverter;

/**
 * The public control fields carry no annotation, so FXMLLoader fills them by matching fx:id names;
 * they are null until injection, before initialize runs.
 */
public class PrimaryController {

	public Button btnOpenFile;
	public Button btnSaveFile;
	public Button btnOpenCom;
	public Button btnCloseCom;
	public Button btnSetParameters;
	public Button btnWriteDevice;
	
	public Button btnReadDevice;
	public Button btnCommand;

	public TextField configCom;
	public TextField txtCom;
	public TextField txtStatConn;
	public TextField txtLogPath;

	public TextFlow txtLog;
	public TextArea txtLog2;
	public TextArea txtConfig;

	public TextField txtAddress;
	
	public TextField txtRegister;
	public TextField txtDeviceAddressCommand;
	public TextField txtStartAddressCommand;
	public TextField txtQuantityCommand;

	
	public ComboBox<Integer> cbModbusBaudrate;
	public ComboBox cbModbusParity;
	public ComboBox cbModbusDataBits;
	public ComboBox cbModbusStopBits;

	public ComboBox cbFunctionCodeCommand;

	public CheckBox checkbox1;
	public CheckBox checkbox2;
	public CheckBox checkbox3;
	public CheckBox checkbox4;
	public Label labelHexDeviceAddress;
	public Label labelHexStartAddressCommand;
	public Label labelHexQuantityCommand;
	public Label labelName1;
	public Label labelName2;
	public Label labelName3;

	public Spinner<Integer> spHours;

	public Spinner<Integer> spMinutes;

	public Spinner spHours1;
	
	public Spinner spTimeoutModbus;
	
	public ScrollPane scrollPanel;

	public AnchorPane AncPnCenter;

	/**
	 * Each pattern needs a suffix after the device prefix, and the leading .* lets a full path
	 * such as a /dev/ prefix still match.
	 */
	private final static Pattern[] ACCEPTABLE_PORT_NAMES = {
			Pattern.compile(".*tty\\.usbserial-.+"), // Mac OS X
			Pattern.compile(".*tty\\.usbmodem.+"), // Mac OS X Arduino
			Pattern.compile(".*ttyACM\\d+"), // Linux
			Pattern.compile(".*ttyUSB\\d+"), // Linux
			Pattern.compile(".*rfcomm\\d+"), // Linux
			Pattern.compile(".*COM\\d+") // Windows
	};

	public final static Logger log = Logger.getLogger(PrimaryController.class.getName());

	/**
	 * Matches one or more hex digits and nothing else, so an empty string or one with spaces
	 * fails.
	 */
	private final static Pattern REGEX_PATTERN = Pattern.compile("^\\p{XDigit}+$");

	public FileHandler fileHandlerLog;

	public File fileLog;

	/**
	 * This one connection is static, so every handler, the device table and the timer thread share
	 * the same port and its open or closed state.
	 */
	public final static SerialCom serialCom = new SerialCom(9600, 0, 8, 1);

	
	TextBoxHex hexDeviceAddress = null;
	TextBoxHex hexStartAddress = null;
	TextBoxHex hexQuantity = null;

	DeviceSerialCommunication rs485 = null;
	TableBox DeviceTable = null;

	SerialBox Box485 = null;
	ModbusBox BoxModbus = null;
	LogArea logArea = null;
	TableBox prova = null;
	VBox vbox = new VBox();
	

	Timer timer;
	TimerTask timerTask;
	/**
	 * Both flags are volatile because FX handlers and the Timer thread write and read them.
	 * firstBoot allows one automatic connect attempt that repeats until the device replies or the
	 * open fails; tryOpen is a request from the Open button that the next tick carries out.
	 */
	volatile boolean firstBoot = true;
	volatile boolean tryOpen = false;

	public RadioMessage radioMessage = new RadioMessage();
	public int _CurrentBytesUsed = 0;


	/**
	 * FXMLLoader calls this once after field injection. The hex boxes must exist before BoxModbus,
	 * which receives them, and the table gets the spinners and rs485 so it can compute the logging
	 * period and talk to the device.
	 */
	public void initialize() {

    	// Set log message time stamp format
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$-7s] %5$s %n");

		btnCloseCom.setDisable(true);
		btnOpenCom.setDisable(true);

		setSpinnerMinutes(spMinutes);
		setSpinnerHours(spHours);
		Platform.runLater(() -> 
			{
               txtLog.setStyle("-fx-text-fill: yellow; -fx-font-size: 16px;");
			});

		// Limits match Modbus field widths: the device address is one byte (0..255), while the
		// start address and quantity are 16-bit (0..65535).
		hexDeviceAddress = new TextBoxHex(this.labelName1, this.checkbox1, this.labelHexDeviceAddress, this.txtDeviceAddressCommand, 0, 255);
		hexStartAddress = new TextBoxHex(this.labelName2, this.checkbox2, this.labelHexStartAddressCommand, this.txtStartAddressCommand,0, 65535);
		hexQuantity = new TextBoxHex(this.labelName3, this.checkbox3, this.labelHexQuantityCommand, this.txtQuantityCommand, 0, 65535);
		
		Box485 = new SerialBox(null,cbModbusBaudrate,cbModbusParity,cbModbusDataBits,cbModbusStopBits,spTimeoutModbus);
		BoxModbus = new ModbusBox(cbFunctionCodeCommand,hexDeviceAddress,hexStartAddress,hexQuantity);
		rs485 = new DeviceSerialCommunication();
		
		logArea = new LogArea(txtLog,scrollPanel);
		
		this.DeviceTable = new TableBox(vbox);
		this.DeviceTable.setLogArea(logArea);
		this.DeviceTable.setSerialCom(serialCom);
		this.DeviceTable.Minutes = this.spMinutes;
		this.DeviceTable.Hours = this.spHours;
		this.DeviceTable.rs485 = this.rs485;
		
		this.AncPnCenter.getChildren().add(vbox);


		//************** controllo seriale
		final String infoCommand = "GetDeviceInfo\r\n";
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so all UI changes below go through Platform.runLater.
				final String port_name = SerialCom.checkPortIoT();
				
				// Four cases in order: no port disables Open; first boot tries to auto-connect; a
				// pending Open request reopens the port; otherwise Open is enabled only while
				// Close is disabled, meaning not connected.
				if( port_name == null ) {
					Platform.runLater(() -> btnOpenCom.setDisable(true));
				} else if( firstBoot == true) {
					// finché il dispositivo non risponde la porta già aperta resta quella
					if( (SerialCom.getPort() == null || !serialCom.isOpen()) && !serialCom.openConnection(port_name) ) {
						// la porta non si apre: un solo avviso, poi si riprova con Open
						firstBoot = false;
						Platform.runLater(() -> {
							txtCom.setText(port_name);
							btnCloseCom.setDisable(true);
						});
						return;
					}
					// The flush, send and read run on the FX application thread. If the reply is
					// empty, firstBoot stays true and the next tick repeats the handshake on the
					// already open port.
					Platform.runLater(() -> {
					txtCom.setText(port_name);					
					btnOpenCom.setDisable(true);
					btnCloseCom.setDisable(true);
					
					// fai test comunicazione questa è già aperta
					serialCom.flush();
					
					if(true == serialCom.sendString(infoCommand)) {
						byte[] buf = serialCom.read(100);					
						if( buf.length > 0 ) {
							// connesso su com!
							firstBoot = false;
							btnOpenCom.setDisable(true);
							btnCloseCom.setDisable(false);
							txtStatConn.setText(new String(buf));
							txtStatConn.setStyle("-fx-background-color:#66BB6A");
							txtCom.setDisable(true);
							configCom.setDisable(true);
						} 
					}
					});
				} else if(tryOpen) {
					// try to open port
						if( serialCom.isOpen()) {
							serialCom.closePort();
						}
						if( serialCom.openConnection(port_name) ) {
							Platform.runLater(() -> {
							configCom.setDisable(true);
							txtCom.setDisable(true);
							serialCom.flush();
							if(true == serialCom.sendString(infoCommand)) {
								byte[] buf = serialCom.read(100);					
								if( buf.length > 0 ) {
									btnOpenCom.setDisable(true);
									btnCloseCom.setDisable(false);								
									txtStatConn.setStyle("-fx-background-color:#66BB6A");									
									txtStatConn.setText(new String(buf));
									// tryOpen is cleared only on a reply; with no answer the next
									// tick closes, reopens and tries again, every 2 s, until the
									// device replies.
									tryOpen = false;
								} 
							}
							});
						} else {
							// A failed open drops the request, so the user must press Open again.
							tryOpen = false;
						}
				} else {
					Platform.runLater(() -> {
						if( btnCloseCom.isDisable() == true ) {
							btnOpenCom.setDisable(false);
						}
					});
				}
			}
		};
		// Starts at once and repeats every 2000 ms; new Timer() creates a non-daemon thread, so
		// closeApplication must cancel it.
		timer.schedule(timerTask, 0, 2000);  // should run every 2s
		//************** fine controllo seriale

	}



	public void closeApplication() {
		// Cancelling first stops a later tick from reopening the port after it is closed below.
		timer.cancel();
		// chiudi seriale
		if( (serialCom != null) && (serialCom.getPortName() != null) ) {
			// connessione aperta on go e ferma
			if( serialCom.isOpen() ) {
				serialCom.closePort();
			}
		}
	}
	
	public void btnOpenComOnClick() {
		// This only sets the flag; the actual open and handshake happen on the next timer tick, up
		// to 2 s later.
		tryOpen = true;
	}

	public void btnCloseComOnClick() {
		// After this Close is disabled and firstBoot is already false, so the timer's idle case
		// re-enables Open on its next tick.
		serialCom.closePort();
		btnCloseCom.setDisable(true);
		configCom.setDisable(false);
		txtCom.setDisable(false);
		txtStatConn.setText("Disconnected");
		txtStatConn.setStyle("-fx-background-color:#CFD8DC");
		btnOpenCom.requestFocus();
	}

	public void configComOnClick() {
		// The dialog changes the shared static port settings; the fields are refreshed from them
		// and the result is saved to disk.
		SerialCom.dialogConfigCom();
		txtCom.setText(serialCom.getPortName());
		configCom.setText(serialCom.toString());
		writeConfig();
	}

	public void btnClearDataOnClick() {
		LogArea.Clear(this.txtLog);
	}

	/**
	 * Saves the current port settings to config.json under a modbus folder in the user's home;
	 * mkdirs returns false if the folder exists, and that result is ignored. Any failure,
	 * including JSON serialization, is shown as an error dialog.
	 */
	public void writeConfig() {
		try {
			// write config file
			ConfigFile cfg = new ConfigFile();
			cfg.setCom(serialCom.getPortName());
			cfg.setBaudrate(serialCom.getPortBaudrate());
			cfg.setParity(serialCom.getPortParity());
			cfg.setDatabits(serialCom.getPortDatabits());
			cfg.setStopbits(serialCom.getPortStopBits());
			cfg.setTimeout(serialCom.getReadTimeout());
			

			ObjectMapper objectMapper = new ObjectMapper();
			new File(System.getProperty("user.home") + "/modbus").mkdirs();
			objectMapper.writeValue(Paths.get(System.getProperty("user.home") + "/modbus" + "/config.json").toFile(), cfg);
		} catch (Exception ex) {
			DialogBox.messageBox("ERROR write config =" + ex, Alert.AlertType.ERROR);
		}
	}
	
	@FXML
	public void btnCommandOnClick(MouseEvent event) throws IOException {
		short deviceAddress = 0;
		short startAddress = 0;
		short quantity = 0;		
		int functionCode = 0;
		byte[] buf;		
		deviceAddress = hexDeviceAddress.getValue();
		startAddress = hexStartAddress.getValue();
		// The combo's text is mapped to a code by ModbusFrame and then narrowed to a byte for
		// buildMessage.
		functionCode = ModbusFrame.getFunctionCodeIndex(this.cbFunctionCodeCommand.getValue().toString());
		quantity = hexQuantity.getValue();
					

		buf = Modbus.buildMessage(deviceAddress, (byte) functionCode, startAddress, quantity );
		
		LogArea.Print(this.txtLog, this.scrollPanel, "TX", buf);
		
		this.serialCom.flush();
			
		if (true == this.serialCom.sendBytes(buf,8)) {
			buf = this.serialCom.read(100);
			if(buf.length > 0) {
				LogArea.Print(this.txtLog,this.scrollPanel, "RX", buf);
			}
		}

	}

	
	public void btnSetParametersOnClick(MouseEvent event) {
		SetParameters();
	}
	
	public void btnGetParametersOnClick(MouseEvent event) {
		getParameters();
	}
	
	/**
	 * Hours run from 0 to 672 (24*28, i.e. 28 days). The filter rejects text that is empty, longer
	 * than 3 characters, or only partly numeric; e.g. "12a" parses to index 2, which is less than
	 * 3, so it is rejected, and "1000" fails the length test. Each accepted edit asks the device
	 * table to recompute its period.
	 */
	public Spinner<Integer> setSpinnerHours(Spinner spinner){
        
		spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, (24*28), 0));
		
        spinner.setMaxWidth(Double.MAX_VALUE); // Without this, spinner is very small
        NumberFormat format = NumberFormat.getIntegerInstance();

        UnaryOperator<TextFormatter.Change> filter = change -> {
            if (change.isContentChange()) {
                ParsePosition parsePosition = new ParsePosition(0);
                // NumberFormat evaluates the beginning of the text
                format.parse(change.getControlNewText(), parsePosition);
                if (parsePosition.getIndex() == 0 || change.getControlNewText().length() > 3 || parsePosition.getIndex() < change.getControlNewText().length()) {
                    // Reject inputs when string length > 3 or partial parses,.
                    return null;
                } else //devo avvisare main controller di aggiornare il tempo di logging nelle varie batterie
                   this.DeviceTable.updatePeriod();
            }
            return change;
        };
        spinner.setEditable(true);
        TextFormatter threeDigitsFormatter = new TextFormatter(new IntegerStringConverter(), 0, filter);
        spinner.getEditor().setTextFormatter(threeDigitsFormatter);
            
		return spinner;
	}

	public Spinner<Integer> setSpinnerMinutes(Spinner spinner){
        
		// Minutes run from 10 to 59 and start at 10; the formatter's default of 10 matches this
		// minimum.
		spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(10, (59), 10));
		
        spinner.setMaxWidth(Double.MAX_VALUE); // Without this, spinner is very small
        NumberFormat format = NumberFormat.getIntegerInstance();

        UnaryOperator<TextFormatter.Change> filter = change -> {
            if (change.isContentChange()) {
                ParsePosition parsePosition = new ParsePosition(0);
                // NumberFormat evaluates the beginning of the text
                format.parse(change.getControlNewText(), parsePosition);
                if (parsePosition.getIndex() == 0 || change.getControlNewText().length() > 3 || parsePosition.getIndex() < change.getControlNewText().length()) {
                    // Reject inputs when string length > 3 or partial parses,.
                    return null;
                } else //devo avvisare main controller di aggiornare il tempo di logging nelle varie batterie
                   this.DeviceTable.updatePeriod();
            }
            return change;
        };
        spinner.setEditable(true);
        TextFormatter threeDigitsFormatter = new TextFormatter(new IntegerStringConverter(), 10, filter);
        spinner.getEditor().setTextFormatter(threeDigitsFormatter);
            
		return spinner;
	}
	
	/**
	 * Copies the form's RS-485 settings into rs485 and sends the binary command it builds. It
	 * returns true once the bytes are sent; no reply is read.
	 */
	public Boolean SetParameters() {

		byte []command;

		this.rs485.SetBaudrate(this.cbModbusBaudrate.getValue());
		this.rs485.SetParity(this.cbModbusParity.getValue().toString());
		this.rs485.SetDataBits(this.cbModbusDataBits.getValue().toString());
		this.rs485.SetStopBits(this.cbModbusStopBits.getValue().toString());
		this.rs485.SetTimeout(this.spTimeoutModbus.getValue().toString());	


		command = rs485.getParametersCommand();
		LogArea.Print(this.txtLog, this.scrollPanel, "TX", command);
		
		this.serialCom.flush();
		
		if(true == this.serialCom.sendBytes(command,command.length)) {
			return true;
		} else {
			LogArea.Print(this.txtLog, this.scrollPanel, "ERROR", "SerialCom Error!");
			return false;
		}
	}

	/**
	 * Asks the device for its parameters as text. If rs485 accepts the reply, the form controls
	 * are filled from it. An empty reply and a failed send both end at the "SerialCom Error!"
	 * message below.
	 */
	public Boolean getParameters() {
		String command = null;
		byte buf[];

		command = "GetParameters\r\n";
		this.serialCom.flush();
		if(true == this.serialCom.sendString(command)) {
			buf = this.serialCom.read(24);
			if(buf.length > 0) {
				if(true == this.rs485.setParameters(buf)) {
				this.cbModbusBaudrate.setValue(this.rs485.getBaudrate());
				this.cbModbusParity.setValue(this.rs485.getParity());
				this.cbModbusDataBits.setValue(this.rs485.GetDataBits());
				this.cbModbusStopBits.setValue(this.rs485.GetStopBits());
				this.spTimeoutModbus.getValueFactory().setValue(this.rs485.GetTimeout());
				LogArea.Print(this.txtLog, this.scrollPanel, null, "Get Parameters... Success!");
				return true;
				} else {
					LogArea.Print(this.txtLog, this.scrollPanel, "ERROR", "Get Parameters... Error!");
					return false;

				}

				
			}
				
		}
			
		LogArea.Print(this.txtLog, this.scrollPanel, "ERROR", "SerialCom Error!");
		return false;
	}

	public void btnImportFromDeviceOnClick(MouseEvent event) throws IOException {

		this.ReadMemoryFromDevice();
	}
	
	public void btnExportToDeviceOnClick(MouseEvent event) throws IOException {

		this.ProgramDevice();
	}
	
	/**
	 * The same reply buffer fills the device table and then the RS-485 box; the box is updated
	 * only if the table accepted the data.
	 */
	public Boolean ReadMemoryFromDevice() {
		String command = null;
		byte[] buf;

		command = "GetDataMemory\r\n";
		this.serialCom.flush();
		if(true == this.serialCom.sendString(command)) {
			buf = this.serialCom.read(514);
			if(buf.length > 0) {
				if(true ==	this.DeviceTable.create(buf)) {
					this.Box485.update(buf);
					LogArea.Print(this.txtLog, this.scrollPanel, null, "Get data memory ... Success!");
					return true;
				} else {
					LogArea.Print(this.txtLog, this.scrollPanel, "ERROR", "Get data memory... Error!");
					return false;
				}
			}
		}
		
		LogArea.Print(this.txtLog, this.scrollPanel, "ERROR", "SerialCom Error!");
		return false;
	}
	
	/**
	 * Copies the form's RS-485 settings into rs485 before the table builds the configuration
	 * array, then sends it whole. Any non-empty reply is taken as an acknowledgement.
	 */
	public Boolean ProgramDevice() {

		this.rs485.SetBaudrate(this.cbModbusBaudrate.getValue());
		this.rs485.SetParity(this.cbModbusParity.getValue().toString());
		this.rs485.SetDataBits(this.cbModbusDataBits.getValue().toString());
		this.rs485.SetStopBits(this.cbModbusStopBits.getValue().toString());
		this.rs485.SetTimeout(this.spTimeoutModbus.getValue().toString());	

		byte[] buf;
		buf = this.DeviceTable.getArrayConfig();
		this.serialCom.flush();		
		
		if(true == this.serialCom.sendBytes(buf,buf.length)) {
			{
				buf = this.serialCom.read(3);	
				if(buf.length > 0) {
					LogArea.Print(this.txtLog, this.scrollPanel, "MESSAGE", "Program device... Ok!");
					return true;
				}	else {
					LogArea.Print(this.txtLog, this.scrollPanel, "ERROR", "SerialCom Error!");
					return false;
				}
			}
		} else {
			LogArea.Print(this.txtLog, this.scrollPanel, "ERROR", "SerialCom Error!");
			return false;
		}
	}

	/**
	 * Loads a JSON configuration into the table and the RS-485 controls. Units are stripped before
	 * parsing, so "9600 bps" becomes 9600 and "1.5 s" becomes 1.5. Any read or parse failure shows
	 * a dialog, and steps already applied before it stay in effect.
	 */
	public void btnOpenFileOnClick(MouseEvent event) throws IOException {
		
		FileChooser fileChooser = new FileChooser();
	    FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("config files", "*.json");
	    fileChooser.getExtensionFilters().add(extFilter);
	    
		File file = fileChooser.showOpenDialog(new Stage());
		
		if (file != null) {
			
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				JsonFile jsonfile = objectMapper.readValue(file, JsonFile.class);
				
				// set minutes to 59
				spMinutes.getValueFactory().setValue(59);
				this.DeviceTable.create(jsonfile);
				String baudrate = jsonfile.getRs485Parameters().baudrate.replaceAll(" bps", "").trim();
				String parity = jsonfile.getRs485Parameters().parity;
				String stopbits = jsonfile.getRs485Parameters().stopBits;
				String databits = jsonfile.getRs485Parameters().dataBits;
				String timeout = jsonfile.getRs485Parameters().timeout.replaceAll(" s", "").trim();

				this.cbModbusBaudrate.setValue(Integer.parseInt(baudrate));
				this.cbModbusParity.setValue(parity);
				this.cbModbusStopBits.setValue(stopbits);
				this.cbModbusDataBits.setValue(databits);
				this.spTimeoutModbus.getValueFactory().setValue(Double.parseDouble(timeout));
				
				
			} catch (Exception exc) {
				DialogBox.messageBox("ERROR read config =" + exc, Alert.AlertType.ERROR);
			}
			
		}
	}
	
	/**
	 * Saves the period, the RS-485 settings and the table's frames as JSON. The period is hours*60
	 * plus minutes, so 2 h and 15 min is saved as "135 min".
	 */
	public void btnSaveFileOnClick(MouseEvent event) throws IOException {

		FileChooser fileChooser = new FileChooser();
	    FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("config files", "*.json");
	    fileChooser.getExtensionFilters().add(extFilter);
	    
		File file = fileChooser.showSaveDialog(new Stage());
		
		if (file != null) {
			try {
				JsonFile jsonfile = new JsonFile();
				
				// costruisci e metti nella classe json
				int Period = this.spHours.getValue()*60;
				jsonfile.setPeriod(Integer.toString(Period + this.spMinutes.getValue()) + " min" );
				jsonfile.setRs485Parameters(this.Box485.getJson());
				jsonfile.setRadioFrames(this.DeviceTable.getJson());
				
				ObjectMapper objectMapper = new ObjectMapper();
				objectMapper.writeValue(file, jsonfile);
			} catch (Exception exc) {
				DialogBox.messageBox("ERROR write config file =" + exc, Alert.AlertType.ERROR);
			}
			
        }
		
	}
}
