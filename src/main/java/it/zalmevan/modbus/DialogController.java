/*
 * Drives a JavaFX dialog that builds one Modbus read request and adds it as a new row to a tree
 * table owned by the caller. The constructor stores the update and add flags and the table, and
 * initialize, run after the controls are injected, reads those flags to set up the spinners, the
 * function list and the confirm action. On confirm outside update mode, the byte count of the
 * request is computed, requests over 10 bytes are refused, and otherwise a radio row with one
 * frame child is appended to the table root and the window closes.
 */
package it.zalmevan.modbus;

import it.zalmevan.modbus.utils.ModbusFrame;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.function.UnaryOperator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

public class DialogController {

	@FXML
	private Spinner<Integer> dialogRadio;
	@FXML
	private ComboBox<String> dialogFunction;
	@FXML
	private Spinner<Integer> dialogDevice;
	@FXML
	private Spinner<Integer> dialogRegister;
	@FXML
	private Spinner<Integer> dialogQuantity;
	@FXML
	private Label labelQuantity;
	@FXML
	private TextField tfName;
	@FXML
	private TextField tfAge;
	@FXML
	private Button btnConfirm;
	@FXML
	private CheckBox checkboxRadio;
	/**
	 * When true, initialize fills the dialog from the row selected in dialogTable instead of from
	 * defaults, and confirm does not add a row.
	 */
	private boolean update = false;
	private boolean add = false;
	private TreeTableView<ModbusFrame> dialogTable;
	int CurrentBytesUsed = 0;
    
    
    @FXML
    void btnAddPersonClicked(ActionEvent event) {
        closeStage(event);
    }

	/**
	 * The flags must be in place before the controls are initialized, since initialize reads them
	 * once and never again.
	 */
	public DialogController(boolean update, boolean add, TreeTableView<ModbusFrame> dialogTable){
		this.update = update;
		this.add = add;
		this.dialogTable = dialogTable;
	}

	/**
	 * Called after initialize, so the new flags change only later confirm clicks, not the controls
	 * already set up.
	 */
	public void initData(boolean update, boolean add) {
    	this.update = update;
    	this.add = add;
    	if(update) {
    		labelQuantity.setText("true");
    	}else {
    		labelQuantity.setText("false");
    	}
    }

    public void initialize() {
    	// The radio value cannot be typed and changes only through the arrow buttons.
    	dialogRadio.setEditable(false);
		SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 255, 0, 1);
		valueFactory.setConverter(new StringConverter<>() {
			@Override
			public String toString(Integer object) {
				if(checkboxRadio.isSelected()) {
        			// Shows the value as two hex digits when the checkbox is ticked, so 10 is
        			// drawn as "0x0A"; otherwise it is shown in decimal.
        			return ("0x" + String.format("%02X", 0xFF & object));
        		} else {
        			return object.toString();
                }
			}

			@Override
			public Integer fromString(String string) {
				// Strips the hex prefix and parses what is left with Integer.valueOf; blank text
				// gives 0.
				string = string.replaceAll("0x", "");
				string = string.trim();
				return string.isEmpty() ? 0 : Integer.valueOf(string);
			}
		});
		dialogRadio.setValueFactory(valueFactory);
		// re-set the value so the spinner text is redrawn in the new format
		checkboxRadio.setOnAction(e -> {
			// Setting the same value again fires no change and would leave the old text in place,
			// so the value is moved by one and then put back to force a redraw in the new format.
			int radioSpinner = dialogRadio.getValue();
			if(checkboxRadio.isSelected()) {
				dialogRadio.getValueFactory().setValue(radioSpinner + 1);
				dialogRadio.getValueFactory().setValue(radioSpinner);
			}else {
				dialogRadio.getValueFactory().setValue(radioSpinner + 1);
				dialogRadio.getValueFactory().setValue(radioSpinner);
			}
          });
    	setDialogDevice(dialogDevice);
    	setDialogRegister(dialogRegister);
    	setDialogQuantity(dialogQuantity);
        ObservableList<String> functionName = FXCollections.observableArrayList(
        		"Read Coils (0x01)",
        		"Read Discrete Inputs (0x02)",
        		"Read Holding Registers (0x03)",
        		"Read Input Registers (0x04)"
        );
    	// In update mode the dialog stays open; otherwise it closes only when btnConfirmOnClick
    	// accepts the request.
    	btnConfirm.setOnAction(e -> {
    		if(update) {
    			labelQuantity.setText("true");
    		}else {
    			labelQuantity.setText("false");
    			boolean resultSuccessOperation = btnConfirmOnClick();
    			if(resultSuccessOperation) {
    				closeStage(e);
    			}
    		}
    	});
		dialogFunction.setOnAction(e -> {
			String functionSelected=  dialogFunction.getValue();
			// The comparison is by reference, and it matches because the selected value is one of
			// the same interned literals placed in functionName.
			if("Read Coils (0x01)" == functionSelected) {
				// Each branch installs a new factory, so changing the function resets the quantity
				// to 0. Bit functions allow up to 80 items and register functions allow up to 5,
				// which keeps both within the 10-byte limit.
				SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory (0, 80, 0);
				dialogQuantity.setValueFactory(countValueFactory);
				labelQuantity.setText("Quantity of Coils:");
			}else if("Read Discrete Inputs (0x02)" == functionSelected) {
				SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory (0, 80, 0);
				dialogQuantity.setValueFactory(countValueFactory);
				labelQuantity.setText("Quantity of Input:");
			}else if("Read Holding Registers (0x03)" == functionSelected) {
				SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory (0, 5, 0);
				dialogQuantity.setValueFactory(countValueFactory);
				labelQuantity.setText("Quantity of Holding Registers:");
			}else if("Read Input Registers (0x04)" == functionSelected) {
				SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory (0, 5, 0);
				dialogQuantity.setValueFactory(countValueFactory);
				labelQuantity.setText("Quantity of Input Registers:");
			}
		});
    	dialogFunction.setItems(functionName);
    	labelQuantity.setText("Quantity of Holding Registers:");
    	if (add) {
    		dialogRadio.setDisable(true);
    	}
    	// Needs a selected row in dialogTable, or getValue is called on null. If that row holds a
    	// radio header, only the radio spinner stays editable.
    	if (update) {
    		TreeItem<ModbusFrame> table;
    		table = dialogTable.getSelectionModel().getSelectedItem();
			CurrentBytesUsed = 0;
    		if (table.getValue().getRadioHeader() != null) {
    			dialogRadio.getValueFactory().setValue(table.getValue().getRadioHeader());
        		dialogFunction.setDisable(true);
        		dialogDevice.setDisable(true);
        		dialogRegister.setDisable(true);
        		dialogQuantity.setDisable(true);
    		}
    	}else {
    		if(add) {
    			
    		}
    		// Index 2 is Read Holding Registers; setting the value also fires the dialogFunction
    		// handler above.
    		dialogFunction.setValue(functionName.get(2));
    		SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory (0, 5, 0);
    		dialogQuantity.setValueFactory(countValueFactory);
    	}
    }
    
    /**
     * Closes the window that contains the control that fired the event.
     */
    private void closeStage(ActionEvent e) {
        ((Stage)((Node)e.getSource()).getScene().getWindow()).close();
    }
    
    
	/**
	 * Returns false to keep the dialog open when the request is too large. When add is true
	 * nothing is added and it returns true.
	 */
	private boolean btnConfirmOnClick(){
		String Function = "";
		String byteUsed = "";
		int quantity=0;
		int ByteUsed = 0;
		int resto = 0;
		int offset = 0;
		final int maxBytes = 12;
		if(!add) {
			quantity = dialogQuantity.getValue();
			// Maps the selection to function codes 1 to 4; with nothing selected no case matches
			// and the byte count stays 0.
			switch(dialogFunction.getSelectionModel().getSelectedIndex() + 1) {
				case 1:
					// coils
					// quantity * 1 bit in bytes
					if (quantity>0 && quantity<2001) {
						// Counts full groups of 8 bits and then one byte for the rest, giving
						// quantity/8 rounded up. For 20 coils: 20 becomes 12 (1 byte), then 4 (2
						// bytes), and the final step makes 3. For 8 coils the loop is skipped and
						// the result is 1. A quantity of 0 uses 0 bytes.
						while (quantity>8) {
							resto=quantity-8;
							ByteUsed++;
							quantity=resto;
						}
						ByteUsed++;	
					}
					break;
				case 2:
					if (quantity>0 && quantity<2001) {
						while (quantity>8) {
							resto=quantity-8;
							ByteUsed++;
							quantity=resto;
						}
						ByteUsed++;	
					}
					// Discrete Inputs
					// quantity * 1 bit in bytes
					break;
				case 3:
					// Each register takes two bytes, so 5 registers use 10.
					ByteUsed = quantity * 2;
					// quantity Register
					// quantity * 2 byte
					break;
				case 4:
					ByteUsed = quantity * 2;
					break;
			}
			ByteUsed += offset;
			// The limit is maxBytes minus 2, which is 10 bytes.
			if (ByteUsed > maxBytes - 2) {
				return false;
			}
			Function = dialogFunction.getValue();
			// For example "Byte used: 3/10".
			byteUsed = "Byte used: " + Integer.toString(ByteUsed) + "/" + Integer.toString(maxBytes - 2);
			// The parent row holds the radio value and the usage text; its single child holds the
			// function, device, register and quantity. The table must already have a root.
			TreeItem<ModbusFrame> radioMessageItem = new TreeItem<>(new ModbusFrame(dialogRadio.getValue(), byteUsed, null, null, null));
			TreeItem<ModbusFrame> frameItem = new TreeItem<>(new ModbusFrame(null, Function, dialogDevice.getValue(),dialogRegister.getValue(),dialogQuantity.getValue()));
			radioMessageItem.getChildren().add(frameItem);
			dialogTable.getRoot().getChildren().add(radioMessageItem);
			
		}
		return true;
	}

	/**
	 * Returns the spinner unchanged without configuring it.
	 */
	public Spinner<Integer> setDialogRadio(Spinner spinner){



		return spinner;
	}

	public Spinner<Integer> setDialogDevice(Spinner spinner){
		SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory (0, 255, 0);
		spinner.setValueFactory(countValueFactory);

		NumberFormat format = NumberFormat.getIntegerInstance();
		// Accepts an edit only if the whole new text parses as an integer and has at most 3
		// characters. "25a" is refused because parsing stops at index 2, and empty text is refused
		// because parsing stops at 0, so the field can never be fully cleared.
		UnaryOperator<TextFormatter.Change> filter = c -> {
			if (c.isContentChange()) {
				ParsePosition parsePosition = new ParsePosition( 0 );
				// NumberFormat evaluates the beginning of the text
				format.parse( c.getControlNewText(), parsePosition );
				if( parsePosition.getIndex() == 0 ||
						c.getControlNewText().length() > 3||
						parsePosition.getIndex() < c.getControlNewText().length()) {
					// reject parsing the complete text failed
					return null;
				}
			}
			return c;
		};
		spinner.setEditable(true);
		// Replaces the editor's formatter, so typed text goes through the filter and is converted
		// to an Integer, starting from 0.
		TextFormatter<Integer> integerFormatter = new TextFormatter<>(
				new IntegerStringConverter(),
				0,
				filter);
		spinner.getEditor().setTextFormatter(integerFormatter);

		return spinner;
	}

	public Spinner<Integer> setDialogRegister(Spinner spinner){
		SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory (0, 65535, 0);
		spinner.setValueFactory(countValueFactory);

		NumberFormat format = NumberFormat.getIntegerInstance();
		UnaryOperator<TextFormatter.Change> filter = c -> {
			if (c.isContentChange()) {
				ParsePosition parsePosition = new ParsePosition( 0 );
				// NumberFormat evaluates the beginning of the text
				format.parse( c.getControlNewText(), parsePosition );
				// Same check as the device spinner but allows 5 characters, enough for 65535.
				if( parsePosition.getIndex() == 0 ||
						c.getControlNewText().length() > 5||
						parsePosition.getIndex() < c.getControlNewText().length()) {
					// reject parsing the complete text failed
					return null;
				}
			}
			return c;
		};
		spinner.setEditable(true);
		TextFormatter<Integer> integerFormatter = new TextFormatter<>(
				new IntegerStringConverter(),
				0,
				filter);
		spinner.getEditor().setTextFormatter(integerFormatter);

		return spinner;
	}

	public Spinner<Integer> setDialogQuantity(Spinner spinner){
		// The 0 to 2000 range holds only until a function is chosen, because the function handler
		// then replaces the factory; the text filter on the editor stays in place.
		SpinnerValueFactory.IntegerSpinnerValueFactory countValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory (0, 2000, 0);
		spinner.setValueFactory(countValueFactory);

		NumberFormat format = NumberFormat.getIntegerInstance();
		UnaryOperator<TextFormatter.Change> filter = c -> {
			if (c.isContentChange()) {
				ParsePosition parsePosition = new ParsePosition( 0 );
				// NumberFormat evaluates the beginning of the text
				format.parse( c.getControlNewText(), parsePosition );
				// Same check as the device spinner but allows 4 characters, enough for 2000.
				if( parsePosition.getIndex() == 0 ||
						c.getControlNewText().length() > 4||
						parsePosition.getIndex() < c.getControlNewText().length()) {
					// reject parsing the complete text failed
					return null;
				}
			}
			return c;
		};
		spinner.setEditable(true);
		TextFormatter<Integer> integerFormatter = new TextFormatter<>(
				new IntegerStringConverter(),
				0,
				filter);
		spinner.getEditor().setTextFormatter(integerFormatter);

		return spinner;
	}
}
