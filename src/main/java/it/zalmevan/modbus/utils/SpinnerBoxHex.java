/*
 * Builds an integer input row with a "Hex" check box that switches the number between decimal and
 * zero-padded uppercase hexadecimal. The three-argument constructor makes the label, check box,
 * "0x" prefix and spinner itself and lays them out in the HBox returned by HBox(). Its spinner
 * converter reads the check box on every conversion, so toggling it only needs a redraw to change
 * the shown format. The six-argument constructor only adds the toggle handler to controls the
 * caller already owns, so HBox() is null for objects it builds.
 */
package it.zalmevan.modbus.utils;

import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

public class SpinnerBoxHex {
	private Label labelName = null;
	public Spinner<Integer> spinner = null;
	private Label labelHex = null;
	private CheckBox checkBox = null;
	private int min = 0;
	private int max = 0;
	/**
	 * Hex digit count used both for padding and as the length limit in HexFormatter; e.g. 4 shows
	 * 255 as 00FF.
	 */
	private int HexNChar = 0;
	private short value = 0;
	
	public TextField txtRegistersCommand;
	private HBox hbox = null;				//container of the label, checkbox, hex prefix and spinner
	
	/**
	 * Accepts an empty field or up to five decimal digits, so "65535" passes and "123456" or "12a"
	 * is rejected.
	 */
	TextFormatter<Object> DecimalFormatter = new TextFormatter<>(change -> {
		if (change.getControlNewText().isEmpty())
			return change;
		else if (change.getControlNewText().length() <= 5 && Pattern.matches("[0-9]*", change.getControlNewText()))
			return change;
		return null;
	});

	/**
	 * With HexNChar 4, "1aF" passes while "12345" (too long) and "12G" (not hex) are rejected;
	 * lowercase is allowed.
	 */
	TextFormatter<Object> HexFormatter = new TextFormatter<>(change -> {
		if (change.getControlNewText().isEmpty())
			return change;
		else if (change.getControlNewText().length() > HexNChar)
			return null;
		if (!Pattern.matches("[0-9a-fA-F]*", change.getControlNewText()))
			return null;
		return change;
	});	
	
	public SpinnerBoxHex() {
	}

	public SpinnerBoxHex(String title, int hexChars, int max) {
		this.max = max;
		labelName = new Label(title);
		checkBox = new CheckBox();
		labelHex = new Label("0x");
		// This 0..255 factory is replaced below by one bounded by max.
		spinner = new Spinner<Integer>(0, 255,0);
		spinner.setPrefWidth(170);
		checkBox.setText("Hex");
		labelName.setPrefWidth(100);
		labelHex.setVisible(false);
		if (hexChars > 0) {
			HexNChar = hexChars;
		} else {
			HexNChar = 0;
		}

		// Both branches schedule a redraw, because the converter reads checkBox at call time and a
		// value that has not changed would not re-render in the new format.
		checkBox.setOnAction(e -> {
			int value = 0;

			spinner.setEditable(false);
			if (checkBox.isSelected()) { //hex
				labelHex.setVisible(true);
				if (spinner.getValue().toString().isEmpty())
					value = 0;
				else {
					// change the value back and forth so the spinner redraws with the new format
					Platform.runLater(()->{
						// Moving to current+1 and back fires two value changes, so the text is
						// redrawn through the converter.
						int current=spinner.getValue();
						spinner.getValueFactory().setValue(current+1);
						spinner.getValueFactory().setValue(current);
					});
				}

			}else {
				Platform.runLater(()->{
					int current=spinner.getValue();
					spinner.getValueFactory().setValue(current+1);
					spinner.getValueFactory().setValue(current);
				});
				labelHex.setVisible(false);
			}

		});
		
		spinner.setEditable(false);
		// Range 0..max with step 1, starting at 0.
		SpinnerValueFactory<Integer> valueFactory =
				   new SpinnerValueFactory.IntegerSpinnerValueFactory(0, max, 0, 1);
		valueFactory.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer integer) {
				if (checkBox.isSelected()){
					// Pads to HexNChar uppercase digits, e.g. 10 with 4 digits becomes "000A".
					return String.format("%0" + HexNChar + "X", integer);
				}else
					return integer.toString();
			}

			@Override
			public Integer fromString(String s) {
				if (checkBox.isSelected()){
					// Hex text is parsed base 16, so "FF" becomes 255; empty decimal text becomes
					// 0.
					return Integer.parseInt(s, 16);
				}else
					if (s.isEmpty())
						return 0;
					else
						return Integer.valueOf(s);
			}
		});
		spinner.setValueFactory(valueFactory);
		hbox = new HBox(labelName, checkBox, labelHex, spinner);
		// Insets are top, right, bottom, left; these add top and left spacing so the label, check
		// box and prefix line up with the spinner.
		HBox.setMargin(labelName, new Insets(5, 0, 0, 5));
		HBox.setMargin(checkBox, new Insets(5, 0, 0, 10));
		HBox.setMargin(labelHex, new Insets(5, 5, 0, 10));

	}

	/**
	 * Nothing is built or laid out here; spinner and hbox stay null.
	 */
	public SpinnerBoxHex(Label labelName, CheckBox checkBox, Label labelHex, TextField textField, int hexChars,
			int max) {
		this.labelName = labelName;
		this.checkBox = checkBox;
		this.labelHex = labelHex;
		this.max = max;
		labelHex.setVisible(false);
		checkBox.setOnAction(e -> {
			int hexValue = 0;
			String text = "";
			textField.setEditable(false);
			if (checkBox.isSelected()) {
				labelHex.setVisible(true);
				int value = 0;
				if (textField.getText().isEmpty())
					value = 0;
				else
					value = Integer.parseInt(textField.getText());
				if (value > max)
					value = max;
				// The digit count comes from max: 65535 gives "ffff", so four digits.
				HexNChar = Integer.toHexString(max).length();
				// The value is clamped to max and masked to 16 bits, so with max 65535 the text
				// 300 becomes "012C".
				text = String.format("%0" + Integer.toString(HexNChar) + "X", 0xffff & value);
			} else {
				// Reads the field as hex when switching back to decimal; empty text counts as 0.
				hexValue = textField.getText().isEmpty() ? 0 : Integer.parseInt(textField.getText(), 16);
				labelHex.setVisible(false);
			}

		});
	}
	
	public HBox HBox() {
	  return hbox;
	  }
	
	/**
	 * Changes the label, check box and prefix only; the spinner or text field keeps its own
	 * visibility.
	 */
	public void setVisible(boolean value) {
		this.labelName.setVisible(value);
		this.checkBox.setVisible(value);
		this.labelHex.setVisible(value);
	}
	public void setName(String name) {
		this.labelName.setText(name);
	}	
	
}
