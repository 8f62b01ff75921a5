/*
 * Wraps a JavaFX text field holding a 16-bit value, together with a name label, a "0x" label and a
 * "Hex" checkbox, so the value can be typed in decimal or in hexadecimal. Two text formatters
 * filter every edit, and each rejects values above max when max is positive. Ticking the checkbox
 * converts the current text and swaps the formatter, and getValue and setValue read and write
 * according to the checkbox state. The first constructor builds its own controls and an HBox. The
 * second wraps controls supplied by the caller and builds no HBox.
 */
package it.zalmevan.modbus.utils;

import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

/**
 * Campo numerico con etichetta e checkbox
 * per passare dalla visualizzazione decimale a quella esadecimale
 */

public class TextBoxHex {
	private Label labelName = null;
	public  TextField textField = null;
	private Label labelHex = null;
	private CheckBox checkBox = null;
	private int min = 0;
	private int max = 0; 
	/**
	 * Number of hex digits used both for zero-padding and as the hex formatter's length limit;
	 * while it is 0 the hex formatter rejects any non-empty text.
	 */
	private int HexNChar = 0;
	private short value = 0;
	public TextField txtRegistersCommand = null;
	private HBox hbox = null;
	
	/**
	 * Returning null rejects the edit. Empty text is let through so the field can be cleared. With
	 * max 1000, typing "1001" is rejected.
	 */
	TextFormatter<Object>DecimalFormatter = new TextFormatter<Object>(change -> {
	    String text = change.getControlNewText();
	    if (text.isEmpty()) return change;
	    String regex = "[0-9]*";
	    if (text.length() > 5 || ! Pattern.matches(regex,text)) return null;
        if (max > 0) {
        	int count = Integer.parseInt(text);
        	if (count > max) return null;
        }
        return change;
    });	
	
	TextFormatter<Object>HexFormatter = new TextFormatter<Object>(change -> {
	    String text = change.getControlNewText();
	    if (text.isEmpty()) return change;
	    // The length is checked before parsing, so the parse only sees at most HexNChar digits.
	    if (text.length() > HexNChar) return null;
	    String regex = "[0-9a-fA-F]*";
	    if (! Pattern.matches(regex,text)) return null;
        if (max > 0) {
        	int count = Integer.parseInt(text,16);
        	if (count > max) return null;
        }
        return change;
    });
	
	public TextBoxHex(String name, int hexChars, int max) 
	{
		this.max = max;
		this.labelName  = new Label(name);	
		this.checkBox   = new CheckBox();
		this.labelHex   = new Label("0x");
		this.textField  = new TextField();
		
		this.textField.setPrefWidth(170);
		this.textField.setText("0");
		this.checkBox.setText("Hex");
		this.labelName.setPrefWidth(100);
		this.labelHex.setVisible(false);
		if (hexChars > 0)
			this.HexNChar = hexChars;
		else
			this.HexNChar = 0;

		this.textField.setTextFormatter(DecimalFormatter);	
		this.checkBox.setOnAction((ActionEvent event) -> {
			int count = 0;
			String text = "";
			textField.setEditable(false);
			if (checkBox.isSelected()) {
				labelHex.setVisible(true);
				// Decimal text is clamped to max, then masked to 16 bits. With HexNChar 4, a value
				// of 300 becomes "012C".
				count = textField.getText().isEmpty()?0:Integer.parseInt(textField.getText());
				if (count > this.max) count = this.max;
				// The formatter is swapped before setText so the new hex text is checked by the
				// hex filter, not the decimal one.
				textField.setTextFormatter(HexFormatter);	
				text = String.format("%0"+Integer.toString(HexNChar)+"X", (0xFFFF & count));
				this.textField.setText(text);
			} else {
				// The text is parsed back as hex, so "012C" returns to "300".
				count = this.textField.getText().isEmpty()?0:Integer.parseInt(this.textField.getText(),16);
				this.textField.setTextFormatter(DecimalFormatter);	
				this.textField.setText( Integer.toString(count));
				this.labelHex.setVisible(false);
			}
			textField.setEditable(true);
		    });
		this.hbox = new HBox( labelName,
        		              checkBox,
        		              labelHex,
        	                  textField );
		
        hbox.setMargin(labelName, new Insets(5,0,0,5));   
        hbox.setMargin(checkBox, new Insets(5,0,0,10));   
        hbox.setMargin(labelHex, new Insets(5,5,0,10));
	}

	/**
	 * Wraps controls built by the caller. Here HexNChar comes from max each time hex is selected.
	 */
	public TextBoxHex(Label labelName, CheckBox checkBox, Label labelHex,TextField textField, int min,int max) 
	{
		this.labelName = labelName;
		this.checkBox  = checkBox;
		this.labelHex  = labelHex;
		this.textField = textField;
		this.textField.setText("0");
		this.min = min;
		this.max = max;
	
		this.textField.setTextFormatter(DecimalFormatter);	
		this.labelHex.setVisible(false);
		this.checkBox.setOnAction((ActionEvent event) -> {
			int count = 0;
			String text = "";
			textField.setEditable(false);
			if (this.checkBox.isSelected()) {
				this.labelHex.setVisible(true);
				count = textField.getText().isEmpty()?0:Integer.parseInt(textField.getText());
				if (count > this.max) count = this.max;
				this.textField.setTextFormatter(HexFormatter);	
				// The digit count follows max: a max of 4095 gives "fff", so three digits.
				this.HexNChar = Integer.toHexString(this.max).length();
				text = String.format("%0"+Integer.toString(HexNChar)+"X", (0xFFFF & count));
				this.textField.setText(text);
			} else {
				count = textField.getText().isEmpty()?0:Integer.parseInt(textField.getText(),16);
				this.textField.setTextFormatter(DecimalFormatter);	
				this.textField.setText( Integer.toString(count));
				this.labelHex.setVisible(false);
			}
			this.textField.setEditable(true);
		    });
	}	

	public void setVisible(boolean visibile) 
	{
		labelName.setVisible(visibile);
		checkBox.setVisible(visibile);
		labelHex.setVisible(visibile);
		textField.setVisible(visibile);
	}

	public void setName(String name) 
	{
		this.labelName.setText(name);
	}

	public void setVmax(Integer max) 
	{
		this.max = max;
		// Masking reads the short as unsigned, so a stored 0xFFFF compares as 65535 rather than
		// -1.
		if ((0xFFFF & this.getValue())> this.max) this.setValue(this.max);
	}
	
   /**
    * torna il valore in formato short
    */
	public short getValue() 
	{
		// The cast to short makes values above 32767 negative; 40000 comes back as -25536.
		if (this.textField.getText().isEmpty()) return 0;
	 	if (this.checkBox.isSelected()) return (short)Integer.parseInt(this.textField.getText(),16);
		else  return (short)Integer.parseInt(this.textField.getText());
	}

	public void setValue(int value) 
	{
	
		if (this.checkBox.isSelected()) {
			// In hex mode only the low 16 bits are shown, zero-padded to HexNChar digits. Decimal
			// mode writes the value as given, without checking it against max.
			String text = String.format("%0"+Integer.toString(HexNChar)+"X", (0xFFFF & value));
			this.textField.setText(text);
		} else this.textField.setText( Integer.toString(value));	
		
	}
		
	public HBox HBox() 
	{
		// Holds the layout made by the first constructor; after the second constructor it is still
		// null.
		return this.hbox;
	}
}
