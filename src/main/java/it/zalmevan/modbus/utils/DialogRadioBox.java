/*
 * Builds and shows a blocking dialog that creates or edits entries in the TableBox tree, driven by
 * one of four command strings: RadioNew, RadioUpdate, FrameNew or FrameUpdate. Top-level items
 * hold radio messages, which carry a radio header and a "Byte used: n/10" label. Their children
 * are Modbus frames. The constructor lays out the fields and fills them from the selected tree
 * item. It then registers a result converter that, on OK, writes the fields back, attaches new
 * items and updates the TableBox counters. The treeItem and modbusFrame fields link the two steps:
 * they are set while the fields are filled and read again when OK is pressed.
 */
package it.zalmevan.modbus.utils;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public class DialogRadioBox {

    private SpinnerBoxHex sPradioheader = null;

    private ComboBox cBfunctioncode = null;
    private Label cBfunctioncodeName = null;
    private TextBoxHex tBdeviceaddress = null;
    private TextBoxHex tBstartaddress = null;
    private TextBoxHex tBquantity = null;
    /**
     * Index from ModbusFrame.getFunctionCodeIndex for the combo's current text; it sets the
     * quantity cap, with 1 and 2 giving 80, 3 and 4 giving 5, and any other index leaving the cap
     * as it was.
     */
    private byte functioncode = 0;

    private int ByteUsed = 0;
    private int RadioMessages = 0;

    /**
     * Any value other than the four commands still shows the full form, but no fields are filled
     * in and OK changes nothing.
     */
    private String Command = "";
    TableBox dialogTable = null;

    /**
     * For RadioUpdate and FrameUpdate this is the selected row; for FrameNew it is the radio
     * message that will receive the frame.
     */
    TreeItem<ModbusFrame> treeItem;
    /**
     * The ModbusFrame being edited: the selected row's value for the update commands, or a fresh
     * instance for RadioNew and FrameNew.
     */
    ModbusFrame modbusFrame;

    public DialogRadioBox(String Command, TableBox table) {
        this.Command = Command;
        this.dialogTable = table;

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Modbus Frame ...");

        GridPane grid = new GridPane();

        ColumnConstraints column1 = new ColumnConstraints();
        ColumnConstraints column2 = new ColumnConstraints();
        column1.setPrefWidth(165);
        column1.setPrefWidth(370);
        grid.getColumnConstraints().addAll(column1);

        grid.setHgap(10);
        grid.setVgap(10);

        this.sPradioheader = new SpinnerBoxHex("Radio header", 2, 255);

        this.cBfunctioncode = new ComboBox();
        this.cBfunctioncode.setPrefWidth(245);

        this.cBfunctioncodeName = new Label("Function Code");
        this.cBfunctioncodeName.setPrefWidth(100);

        HBox hBox = new HBox(this.cBfunctioncodeName, this.cBfunctioncode);
        HBox.setMargin(this.cBfunctioncodeName, new Insets(5, 0, 0, 5));
        HBox.setMargin(this.cBfunctioncode, new Insets(0, 0, 0, 10));

        this.tBdeviceaddress = new TextBoxHex("@Device", 2, 255);
        this.tBstartaddress = new TextBoxHex("@Register", 4, 65535);
        this.tBquantity = new TextBoxHex("Quantity", 4, 65535);
        
        
        // RadioUpdate edits only the header, so it gets just the spinner in row 0; every other
        // command also shows function code, device, start address and quantity in rows 1 to 4.
        if ("RadioUpdate".equals(Command)) {
            dialog.setTitle("Radio message ...");
            grid.add(this.sPradioheader.HBox(), 0, 0);
        } else {
            grid.add(this.sPradioheader.HBox(), 0, 0);

            grid.add(hBox, 0, 1);
            grid.add(this.tBdeviceaddress.HBox(), 0, 2);
            grid.add(this.tBstartaddress.HBox(), 0, 3);
            grid.add(this.tBquantity.HBox(), 0, 4);

        }

        dialog.getDialogPane().setContent(grid);

        ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType buttonTypeOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(buttonTypeOk, buttonTypeCancel);

        // Creo un nuovo messaggio
        if ("RadioNew".equals(Command)) {
            // A new radio message starts with its first frame, so the frame is created here and
            // the combo defaults to code 0x03 with the matching quantity cap of 5.
            this.modbusFrame = new ModbusFrame(this.dialogTable.logArea, this.dialogTable.serialCom);

            this.cBfunctioncode.setValue("Read Holding Registers (0x03)");
            this.tBquantity.setVmax(5);

            // Queued with runLater so the focus request runs once the dialog is on screen, after
            // showAndWait below has started its event loop.
            Platform.runLater(this.sPradioheader.spinner::requestFocus);

        } else if ("RadioUpdate".equals(Command)) {
            // Modifico un messaggio Radio
            this.treeItem = this.dialogTable.table.getSelectionModel().getSelectedItem();
            this.modbusFrame = this.treeItem.getValue();
            this.sPradioheader.spinner.getValueFactory().setValue(this.treeItem.getValue().getRadioHeader());
            Platform.runLater(this.sPradioheader.spinner::requestFocus);

        } else if ("FrameNew".equals(Command)) {
            // Creo un nuovo Modbus Frame
            this.modbusFrame = new ModbusFrame(this.dialogTable.logArea, this.dialogTable.serialCom);

            // Il messaggio radio: la riga selezionata, o la riga padre se e' selezionato un frame
            this.treeItem = this.dialogTable.table.getSelectionModel().getSelectedItem();
            // Only radio messages carry a non-null radio header, so when a frame row is selected
            // its parent radio message is used instead.
            if (this.treeItem.getValue().getRadioHeader() == null) this.treeItem = this.treeItem.getParent();

            // Il Modbus Frame eredita il radio header del messaggio radio padre
            this.sPradioheader.spinner.getValueFactory().setValue(this.treeItem.getValue().getRadioHeader());

            this.cBfunctioncode.setValue("Read Holding Registers (0x03)");
            this.tBquantity.setVmax(5);
            // A frame inherits its parent's header, so the spinner only displays that header and
            // cannot be edited.
            this.sPradioheader.spinner.setDisable(true);

        } else if ("FrameUpdate".equals(Command)) {
            // Modifico un Modbus Frame
            this.treeItem = this.dialogTable.table.getSelectionModel().getSelectedItem();
            this.modbusFrame = this.treeItem.getValue();

            //get the setRadioHeader from parent
            this.sPradioheader.spinner.getValueFactory().setValue(this.treeItem.getParent().getValue().getRadioHeader());

            // Frames have no radio header of their own, so the spinner above shows the parent's;
            // the frame's stored values then fill the remaining fields.
            this.cBfunctioncode.setValue(this.modbusFrame.getFunctionCode());

            this.tBdeviceaddress.setValue(this.modbusFrame.getDevice());
            this.tBstartaddress.setValue(this.modbusFrame.getStartAddress());
            this.tBquantity.setValue(this.modbusFrame.getQuantity());

            this.sPradioheader.spinner.setDisable(true);

            // The onAction handler that normally sets the quantity cap is registered further down,
            // so the cap for the loaded code is applied here by hand.
            functioncode = ModbusFrame.getFunctionCodeIndex(this.cBfunctioncode.getValue().toString());

            switch (functioncode) {
                case 1:
                case 2:
                    this.tBquantity.setVmax(80);
                    break;
                case 3:
                case 4:
                    this.tBquantity.setVmax(5);
                    break;

            }

        }

        // Runs when either button closes the dialog; only OK applies changes, and the pressed
        // button type is returned unchanged.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == buttonTypeOk) {
                if (!this.Command.isEmpty()) {

                    // Creo un nuovo messaggio
                    if ("RadioNew".equals(this.Command)) {

                        // The radio message's byte count starts as this single frame's count, and
                        // its label reads, for example, "Byte used: 4/10".
                        int modbusframe_byte = ModbusFrame.getByteUsed(Integer.valueOf(tBquantity.getValue()), cBfunctioncode.getValue().toString());

                        modbusFrame.setFunctionCode(cBfunctioncode.getValue().toString());
                        modbusFrame.setDevice(Short.valueOf(tBdeviceaddress.getValue()));
                        modbusFrame.setStartAddress(Short.valueOf(tBstartaddress.getValue()));
                        modbusFrame.setQuantity(Short.valueOf(tBquantity.getValue()));
                        
                        String byteusedstr = "Byte used: " + Integer.toString(modbusframe_byte) + "/10";

                        ModbusFrame radioMessage = new ModbusFrame(this.sPradioheader.spinner.getValue(),
                                byteusedstr, null, null, null);

                        radioMessage.byteUsed = modbusframe_byte;

                        // The new radio message becomes a top-level child of the table root, with
                        // the frame as its only child.
                        TreeItem<ModbusFrame> treeItemRoot = new TreeItem<>(radioMessage);

                        TreeItem<ModbusFrame> treeItemLeaf = new TreeItem<>(modbusFrame);
                        treeItemLeaf.getValue().setByteUsed(modbusframe_byte); // è la stessa cosa di modbusFrame.setByteUsed(modbusframe_byte)

                        treeItemRoot.getChildren().add(treeItemLeaf);

                        this.dialogTable.table.getRoot().getChildren().add(treeItemRoot);

                        // The radio message count is incremented, and MaxRadioMessage keeps the
                        // highest count reached; the frame count also goes up, because a frame was
                        // added too.
                        this.dialogTable.NumberOfRadioMessage++;
                        this.dialogTable.txtNumberRadioMessage.setText(this.dialogTable.NumberOfRadioMessage.toString());
                        if (this.dialogTable.MaxRadioMessage < this.dialogTable.NumberOfRadioMessage) {
                            this.dialogTable.MaxRadioMessage = this.dialogTable.NumberOfRadioMessage;
                            this.dialogTable.txtMaxRadioMessage.setText(this.dialogTable.NumberOfRadioMessage.toString());
                        }
                        this.dialogTable.NumberOfModbusFrame++;
                        this.dialogTable.txtNumberModbusFrame.setText(this.dialogTable.NumberOfModbusFrame.toString());

                    } else if ("RadioUpdate".equals(this.Command)) {
                        // Modifico un messaggio
                        this.modbusFrame.setRadioHeader(this.sPradioheader.spinner.getValue());
                        // The values changed inside the existing items, so refresh makes the table
                        // redraw them.
                        this.dialogTable.table.refresh();

                    } else if ("FrameNew".equals(this.Command)) {

                        String byteusedstr="";
                        
                        modbusFrame.setFunctionCode(cBfunctioncode.getValue().toString());
                        modbusFrame.setDevice(Short.valueOf(tBdeviceaddress.getValue()));
                        modbusFrame.setStartAddress(Short.valueOf(tBstartaddress.getValue()));
                        modbusFrame.setQuantity(Short.valueOf(tBquantity.getValue()));

                        int modbusframe_byte = ModbusFrame.getByteUsed(Integer.valueOf(tBquantity.getValue()), cBfunctioncode.getValue().toString());

                        int modbusmessage_byte = this.treeItem.getValue().byteUsed;

                        // The total for a radio message must stay within 10 bytes. For example, 6
                        // already used plus a 4-byte frame gives 10 and is accepted, while a
                        // 5-byte frame gives 11: the dialog then closes without attaching the
                        // frame or touching the counters.
                        if ((modbusmessage_byte + modbusframe_byte) <= 10) {

                            byteusedstr = "Byte used: " + Integer.toString(modbusmessage_byte + modbusframe_byte) + "/10";

                            //setByteused to Modbus Frame
                            modbusFrame.setByteUsed(modbusframe_byte);

                            //setByteused to Radio Message
                            this.treeItem.getValue().setByteUsed(modbusmessage_byte + modbusframe_byte);
                            // The radio message's label is kept in its function-code field, so it
                            // is rewritten with the new total.
                            this.treeItem.getValue().setFunctionCode(byteusedstr);

                            // If the selection is a frame, its parent value is a radio message and
                            // the new leaf is added there. If the selection is a radio message,
                            // its parent is the root, whose value is null, so the leaf goes under
                            // the selection itself.
                            TreeItem<ModbusFrame> treeItemCurrent = this.dialogTable.table.getSelectionModel().getSelectedItem();

                            TreeItem<ModbusFrame> treeItemLeaf = new TreeItem<>(modbusFrame);

                            if (treeItemCurrent.getParent().getValue() != null) {
                                treeItemCurrent.getParent().getChildren().add(treeItemLeaf);
                            } else {
                                treeItemCurrent.getChildren().add(treeItemLeaf);
                            }

                            this.dialogTable.NumberOfModbusFrame++;
                            this.dialogTable.txtNumberModbusFrame.setText(this.dialogTable.NumberOfModbusFrame.toString());

                            this.dialogTable.table.refresh();
                        }

                    } else if ("FrameUpdate".equals(this.Command)
                            // come per un nuovo frame, il messaggio radio resta entro i 10 byte
                            && this.treeItem.getParent().getValue().byteUsed - this.modbusFrame.byteUsed
                               + ModbusFrame.getByteUsed(Integer.valueOf(tBquantity.getValue()), cBfunctioncode.getValue().toString()) <= 10) {
                        // Modifico un messaggio
                        this.modbusFrame.setFunctionCode(cBfunctioncode.getValue().toString());
                        this.modbusFrame.setDevice(Short.valueOf(tBdeviceaddress.getValue()));
                        this.modbusFrame.setStartAddress(Short.valueOf(tBstartaddress.getValue()));
                        this.modbusFrame.setQuantity(Short.valueOf(tBquantity.getValue()));

                        //setByteused to Modbus Frame and to Radio Message
                        this.modbusFrame.setByteUsed(ModbusFrame.getByteUsed(Integer.valueOf(tBquantity.getValue()), cBfunctioncode.getValue().toString()));
                        // The parent's count and its "Byte used" label are both set from the value
                        // RadioMessage returns for the edited item.
                        int modbusmessage_byte = new RadioMessage().getBytesUsed(this.treeItem);
                        this.treeItem.getParent().getValue().setByteUsed(modbusmessage_byte);
                        this.treeItem.getParent().getValue().setFunctionCode("Byte used: " + Integer.toString(modbusmessage_byte) + "/10");
                        
                        this.dialogTable.table.refresh();
                    }

                }

            }
            return dialogButton;
        });

        // Solo le funzioni di lettura sono disponibili
        this.cBfunctioncode.setItems(Modbus.FunctionCodeReadList);

        this.tBquantity.setName("Quantity:");

        // A change of selection updates the quantity cap to suit the chosen function code.
        this.cBfunctioncode.setOnAction((Event ev) -> {

            functioncode = ModbusFrame.getFunctionCodeIndex(cBfunctioncode.getValue().toString());

            switch (functioncode) {
                case 1:
                case 2:
                    tBquantity.setVmax(80);
                    break;
                case 3:
                case 4:
                    tBquantity.setVmax(5);
                    break;

            }

        });

        //Show Dialog
        dialog.showAndWait();

    }

}
