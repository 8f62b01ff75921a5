/*
 * Ties a JavaFX combo box of Modbus function names to a byte function code and to the label of the
 * quantity field. The four-argument constructor fills the combo box, installs a selection handler,
 * then selects a default entry. The handler keeps functioncode in step with the chosen entry.
 */
package it.zalmevan.modbus.utils;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;

public class ModbusBox {
    
    private ComboBox<String> cBfunctioncode = null;
    private TextBoxHex tBdeviceaddress = null;
    private TextBoxHex tBstartaddress = null;
    private TextBoxHex tBquantity = null;
    /**
     * Numeric function code of the selected entry; stays 0 until the handler matches a listed
     * name.
     */
    private byte functioncode = 0;
    
    public ModbusBox() {}
    
    public ModbusBox(ComboBox<String> cBfunctioncode, TextBoxHex tBdeviceaddress, TextBoxHex tBstartaddress, TextBoxHex tBquantity) {
        
        this.cBfunctioncode = cBfunctioncode;
        this.tBdeviceaddress = tBdeviceaddress;
        this.tBstartaddress = tBstartaddress;
        this.tBquantity = tBquantity;
        
        this.cBfunctioncode.setItems(Modbus.FunctionCodeList);
        
        // Strings that match no case leave both functioncode and the quantity label unchanged.
        this.cBfunctioncode.setOnAction((ActionEvent ev) -> {
            String fc = cBfunctioncode.getValue();
            // The value can be null, for example when the selection is cleared, and switching on a
            // null String would throw.
            if (null != fc) {
                switch (fc) {
                    case "Read Coils (0x01)":
                        functioncode = 1;
                        tBquantity.setName("Quantity:");
                        break;
                    case "Read Discrete Inputs (0x02)":
                        functioncode = 2;
                        tBquantity.setName("Quantity:");
                        break;
                    case "Read Holding Registers (0x03)":
                        functioncode = 3;
                        tBquantity.setName("Quantity:");
                        break;
                    case "Read Input Registers (0x04)":
                        functioncode = 4;
                        tBquantity.setName("Quantity:");
                        break;
                    // The write functions below relabel the quantity field "Register:" instead of
                    // "Quantity:".
                    case "Write Single Coil (0x05)":
                        functioncode = 5;
                        tBquantity.setName("Register:");
                        break;
                    case "Write Single Register (0x06)":
                        functioncode = 6;
                        tBquantity.setName("Register:");
                        break;
                    case "Write Multiple Coils (0x0F)":
                        functioncode = 15;
                        tBquantity.setName("Register:");
                        break;
                }
            }
        });
        
        // Runs after setOnAction so the value change fires the handler, making functioncode 3 from
        // the start.
        this.cBfunctioncode.setValue("Read Holding Registers (0x03)");
        
    }
    
}
