/*
 * Builds and manages a JavaFX panel for editing a list of radio messages, each holding one or more
 * Modbus frames, and converts that list to and from a fixed 514-byte configuration and a JSON
 * frame list. The VBox constructor lays out a header row with counters and buttons, then a tree
 * table whose hidden root holds one row per radio message with its frames as child rows.
 * Context-menu and button handlers open DialogRadioBox with this instance and keep the counters
 * and each message's byte usage (limit 10) in step with the rows. getArrayConfig and getJson
 * serialize the table, while create(byte[]) and create(JsonFile) run clear, then setPeriod, then
 * add to rebuild it. The Hours and Minutes spinners hold the sending period, which updatePeriod
 * uses to bound how many radio messages are allowed.
 */
package it.zalmevan.modbus.utils;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.xml.bind.DatatypeConverter;

/**
 * State and widgets are public fields, so DialogRadioBox, which receives this instance, and other
 * callers read and change them directly.
 */
public class TableBox { 
    
	// serial port
	public LogArea logArea;
	public SerialCom serialCom;
	/**
	 * Starts null; getArrayConfig reads the serial parameters from it, so it must be assigned
	 * before that call.
	 */
	public DeviceSerialCommunication rs485=null;
    /**
     * Scratch buffer for the bytes decoded from each JSON entry in add(List).
     */
    private byte[] data;
    
    // number of radio message
    public Integer NumberOfRadioMessage = 0;
    /**
     * Limit on radio messages: updatePeriod recomputes it from the period, and both add methods
     * raise it when an import holds more messages.
     */
    public Integer MaxRadioMessage = 1;
    
    // number of modbus frame
    public Integer NumberOfModbusFrame = 0;
    /**
     * Number of frame slots in the byte configuration: 1+10+10*49+10+1+2 gives the 514 bytes that
     * create(byte[]) requires.
     */
    public Integer MaxModbusFrame = 49;
      
    public Button btn= new Button();
    
    // container table   
    public VBox vbTable;
    
    // Header
    public HBox HeaderTable = new HBox();
    private Label labelRadioMessage = new Label("Radio Message");
    private Label labelRadioMessageDi = new Label("di");
    private Label labelModbusFrame = new Label("Modbus Frame");
    private Label labelModbusFrameDi = new Label("di");
    public TextField txtNumberRadioMessage = new TextField();
    public TextField txtMaxRadioMessage = new TextField();
    public TextField txtNumberModbusFrame = new TextField();
    public TextField txtMaxModbusFrame = new TextField();
    public Button btnDeleteAll = new Button("Delete All");
    public Button btnAddRadioMessage = new Button("New");
    
    // Table
    public TreeTableView<ModbusFrame> table = new TreeTableView<ModbusFrame>();

    // context menu
    public ContextMenu contextMenu;
    public MenuItem menuContextEdit;
    public MenuItem menuContextAdd;
    public MenuItem menuContextDelete;
    
    // columns
    public TreeTableColumn<ModbusFrame, Integer> columnRadioHeader;
    public TreeTableColumn<ModbusFrame, String> columnFunctionCode;
    public TreeTableColumn<ModbusFrame, Integer> columnDevice; 
    public TreeTableColumn<ModbusFrame, Integer> columnStartAddress; 
    public TreeTableColumn<ModbusFrame, Integer> columnQuantity; 
    public TreeTableColumn<ModbusFrame, Boolean> columnAction;
    
    /**
     * Period spinners; they must be assigned before updatePeriod, getPeriod or either setPeriod
     * runs, because all of them dereference these fields.
     */
    public Spinner <Integer> Minutes;
    public Spinner <Integer> Hours;

    /**
     * 
     * @param vbTable
     *      VBox reference to store this table
     */
    public TableBox(VBox vbTable) {
                		
        // The given VBox receives the header row first and then the table, so the header sits
        // above the rows.
        this.vbTable = vbTable;
        
        // Set layout
        this.vbTable.setLayoutX(345);
        this.vbTable.setLayoutY(5);

        // disable text field
        txtNumberRadioMessage.setEditable(false);
        // The four counter fields are display only; the handlers and the add methods write their
        // text.
        txtNumberRadioMessage.setDisable(true);
        txtMaxRadioMessage.setEditable(false);
        txtMaxRadioMessage.setDisable(true);
        txtNumberModbusFrame.setEditable(false);
        txtNumberModbusFrame.setDisable(true);
        txtMaxModbusFrame.setEditable(false);
        txtMaxModbusFrame.setDisable(true);
        
        txtNumberRadioMessage.setAlignment(Pos.CENTER);
        txtMaxRadioMessage.setAlignment(Pos.CENTER);
        txtNumberModbusFrame.setAlignment(Pos.CENTER);
        txtMaxModbusFrame.setAlignment(Pos.CENTER);
        
        labelRadioMessage.setPrefWidth(85d);
        labelRadioMessageDi.setPrefWidth(10d);
        labelModbusFrame.setPrefWidth(85d);
        labelModbusFrameDi.setPrefWidth(10d);
        
        txtNumberRadioMessage.setPrefWidth(40d);
        txtMaxRadioMessage.setPrefWidth(40d);
        txtNumberModbusFrame.setPrefWidth(40d);
        txtMaxModbusFrame.setPrefWidth(40d);
        
        btnDeleteAll.setPrefWidth(75d);
        btnAddRadioMessage.setPrefWidth(75d);
        
        HBox.setMargin(labelRadioMessage, new Insets(10,0,5,5));
        HBox.setMargin(txtNumberRadioMessage, new Insets(5,0,5,5));
        HBox.setMargin(labelRadioMessageDi, new Insets(10,0,5,10));
        HBox.setMargin(txtMaxRadioMessage, new Insets(5,0,5,10));
        HBox.setMargin(labelModbusFrame, new Insets(10,0,5,15));
        HBox.setMargin(txtNumberModbusFrame, new Insets(5,0,5,5));
        HBox.setMargin(labelModbusFrameDi, new Insets(10,0,5,10));
        HBox.setMargin(txtMaxModbusFrame, new Insets(5,0,5,10));
        HBox.setMargin(btnDeleteAll, new Insets(5,0,0,65));
        HBox.setMargin(btnAddRadioMessage, new Insets(5,0,5,5));
        HeaderTable.getChildren().add(labelRadioMessage);
        HeaderTable.getChildren().add(txtNumberRadioMessage);
        HeaderTable.getChildren().add(labelRadioMessageDi);
        HeaderTable.getChildren().add(txtMaxRadioMessage);
        HeaderTable.getChildren().add(labelModbusFrame);
        HeaderTable.getChildren().add(txtNumberModbusFrame);
        HeaderTable.getChildren().add(labelModbusFrameDi);
        HeaderTable.getChildren().add(txtMaxModbusFrame);
        HeaderTable.getChildren().add(btnDeleteAll);
        HeaderTable.getChildren().add(btnAddRadioMessage);
        this.vbTable.getChildren().add(HeaderTable);
        
        // set size of table
        this.vbTable.setPrefSize(640, 350);

    	// Replaces the table made by the field initializer, so every listener below attaches to
    	// this new instance.
    	table = new TreeTableView<ModbusFrame>();
    	table.setPrefSize(640, 350);
    	
    	// context menu
        contextMenu = new ContextMenu();
        menuContextAdd = new MenuItem("Add                     ");
        menuContextEdit = new MenuItem("Edit");
        menuContextDelete = new MenuItem("Delete");
        
        // when user right click on table
        table.setOnMousePressed((MouseEvent event) -> {
            // Runs on every press, so the menu items match the current selection before the
            // context menu opens; with nothing selected all three are disabled.
            if (table.getSelectionModel().getSelectedItem() != null) // is selected ?
            {
            	menuContextEdit.setDisable(false);
            	menuContextAdd.setDisable(false);
            	menuContextDelete.setDisable(false);
            	
            	// radio header ?
            	if(table.getSelectionModel().getSelectedItem().getValue().getRadioHeader()!=null)
            	{
            		// yes it's radio header
            		if(table.getSelectionModel().getSelectedItem().getValue().byteUsed==10)// if byte used is 10 not possible to add modbus frame
            		{
                		menuContextAdd.setDisable(true);
            		}
            		
            	}
            	else
            	{
            		if(table.getSelectionModel().getSelectedItem().getParent().getValue().byteUsed==10)// if byte used is 10 not possible to add modbus frame
            		{
                		menuContextAdd.setDisable(true);
            		}
            	}
            }
            else
            {
            	menuContextEdit.setDisable(true);
            	menuContextAdd.setDisable(true);
            	menuContextDelete.setDisable(true);
            }
        });
    	
        // when user click on add radio message button
    	btnAddRadioMessage.setOnAction((e) -> {
    		// A new radio message is allowed only under both limits; for example, with
    		// MaxRadioMessage 1 and one message present, the button does nothing. updatePeriod
    		// then narrows the Minutes range for the new count.
    		if( NumberOfRadioMessage<MaxRadioMessage && NumberOfModbusFrame<MaxModbusFrame )
            {
           		new DialogRadioBox("RadioNew",this);
           		updatePeriod();           	
         	}
    	});
    	    	
    	// when user click "Add" context menu
        menuContextAdd.setOnAction((c) ->                   
        {
            new DialogRadioBox ("FrameNew",this);
        });
        

        // when user click "Edit" context menu
        menuContextEdit.setOnAction((c) ->                  
        {
        	// The dialog mode depends on the row kind: a message row opens the message editor, and
        	// a frame row opens the frame editor.
        	if(table.getSelectionModel().getSelectedItem().getValue().getRadioHeader()!=null)
        	{// radio header
        		new DialogRadioBox ("RadioUpdate",this);
        	}
        	else
        	{
        		new DialogRadioBox ("FrameUpdate",this);
        	}
        });

        // when user click "Delete" 
        menuContextDelete.setOnAction((c) ->
        {
        	int byteUsedSelectedItem = 0;
        	int countByteUsed = 0;
        	TreeItem<ModbusFrame> item;
        	
            // Delete is reachable only after the mouse handler has enabled it, which needs a
            // selected row.
            item = table.getSelectionModel().getSelectedItem();
            
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("...");
            alert.setHeaderText("Are you sure to delete frame ?");
            if (item.getValue().getRadioHeader() != null) 
            {
            	alert.setTitle("Delete Radio message");
                alert.setHeaderText("Are you sure to delete Radio message ?");
            }
            else
            {
            	alert.setTitle("Delete frame");
                alert.setHeaderText("Are you sure to delete frame ?");
            }
            
                        
            java.util.Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK)
            {
                // ... user chose OK
                if (item.getValue().getRadioHeader() == null) 
                {         
                    // Removing a frame row always lowers the frame counter by one.
                    NumberOfModbusFrame--;
                    txtNumberModbusFrame.setText(Integer.toString(NumberOfModbusFrame));
                    
                    // If the frame is its message's only child, the whole message row is removed,
                    // so no empty message remains; its byte usage needs no update because the row
                    // is gone.
                    if(item.getParent().getChildren().size()==1)
                    {// user is deleting only modbus frame inside radio message

                    	table.getRoot().getChildren().remove(item.getParent());
                        NumberOfRadioMessage--; 
                        txtNumberRadioMessage.setText(NumberOfRadioMessage.toString());
                   }
                   else
                   {// user is deleting one modbus frame rather radio message                	   

                	   // Otherwise the frame's bytes are subtracted from the parent total, e.g. 10
                	   // - 4 = 6, shown as "Byte used: 6/10" in the parent's function code column.
                	   // refresh redraws it because the value object was changed in place.
                	   countByteUsed = table.getSelectionModel().getSelectedItem().getParent().getValue().byteUsed;
                	   byteUsedSelectedItem = table.getSelectionModel().getSelectedItem().getValue().byteUsed;
                	   table.getSelectionModel().getSelectedItem().getParent().getValue().byteUsed = countByteUsed - byteUsedSelectedItem;
                	   String text = "Byte used: " + Integer.toString(countByteUsed - byteUsedSelectedItem)+"/10";
                	   table.getSelectionModel().getSelectedItem().getParent().getValue().setFunctionCode(text);
                	   
                	   item.getParent().getChildren().remove(item);
                	   table.refresh();
                   }
                }
                else
                {

                	// Deleting a message removes all its frames, e.g. 12 frames in total with 3 in
                	// this message leaves 9.
                	NumberOfModbusFrame = NumberOfModbusFrame - (item.getChildren().size());
                	txtNumberModbusFrame.setText(Integer.toString(NumberOfModbusFrame));
                   
                	NumberOfRadioMessage--;
                	txtNumberRadioMessage.setText(NumberOfRadioMessage.toString());   
                	                	
                	table.getRoot().getChildren().remove(item);
                }
            } 
        });	               
        
        contextMenu.getItems().add(menuContextAdd);
        contextMenu.getItems().add(menuContextEdit);
        contextMenu.getItems().add(menuContextDelete);
        table.setContextMenu(contextMenu);     

        // create table columns
        columnRadioHeader = new TreeTableColumn<>("Radio Header");
        columnFunctionCode = new TreeTableColumn<>("Function Code");
        columnDevice = new TreeTableColumn<>("@Device");
        columnStartAddress = new TreeTableColumn<>("@Reg"); 
        columnQuantity = new TreeTableColumn<>("Quantity");
        columnAction = new TreeTableColumn<>("Action");

        columnRadioHeader.setPrefWidth(100d);
        columnFunctionCode.setPrefWidth(180d);
        columnDevice.setPrefWidth(100d);
        columnStartAddress.setPrefWidth(100d);
        columnQuantity.setPrefWidth(100d);
        columnAction.setPrefWidth(60d);
        
        // Each column reads a ModbusFrame property by name; message rows show their byte-usage
        // text through the function code property set by setFunctionCode.
        columnRadioHeader.setCellValueFactory(new TreeItemPropertyValueFactory<>("radioHeader"));
        columnFunctionCode.setCellValueFactory(new TreeItemPropertyValueFactory<>("functionCode"));
        columnDevice.setCellValueFactory(new TreeItemPropertyValueFactory<>("device"));
        columnStartAddress.setCellValueFactory(new TreeItemPropertyValueFactory<>("startAddress"));
        columnQuantity.setCellValueFactory(new TreeItemPropertyValueFactory<>("quantity"));
        columnAction.setCellValueFactory(new TreeItemPropertyValueFactory<>("action"));
        
        // set root   
        TreeItem<ModbusFrame> rootItem = new TreeItem<> ();
        rootItem.setExpanded(true);
        table.setRoot(rootItem);
        table.setShowRoot(false);
        table.setEditable(true);
        // add columns
        table.getColumns().add(columnRadioHeader);
        table.getColumns().add(columnFunctionCode);
        table.getColumns().add(columnDevice);
        table.getColumns().add(columnStartAddress);
        table.getColumns().add(columnQuantity);
        table.getColumns().add(columnAction);
            
        // add table to vbox table
        this.vbTable.getChildren().add(table); 
        
        // set text to TextField
        txtNumberRadioMessage.setText(NumberOfRadioMessage.toString());
        txtMaxRadioMessage.setText(MaxRadioMessage.toString());
        txtNumberModbusFrame.setText(NumberOfModbusFrame.toString());
        txtMaxModbusFrame.setText(MaxModbusFrame.toString());
        
        // when user click btnDeleteAll
        btnDeleteAll.setOnAction((e) -> {
        
        	// Unlike clear(), Delete All also calls updatePeriod, so the Minutes range and
        	// MaxRadioMessage follow the emptied table.
        	Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Delete all frames");
            alert.setHeaderText("Are you sure to delete all frames ?");
            
            java.util.Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK)// User choose OK
            {
            	table.getRoot().getChildren().clear();
            	NumberOfRadioMessage = 0;
            	txtNumberRadioMessage.setText(NumberOfRadioMessage.toString());
            	NumberOfModbusFrame = 0;
            	txtNumberModbusFrame.setText(NumberOfModbusFrame.toString());
                        	
            	updatePeriod();
            }
        });
    }
        
    /**
     * 
     * @param table 
     *      TreeTableView reference to table
     */
    public TableBox(TreeTableView<ModbusFrame> table) {
        // This constructor and the two below only store references; they build no header, menu,
        // columns or handlers.
        this.table = table;        
    }
 
    
    /**
     * 
     * @param table
     *      TreeTableView reference to table
     * @param logArea
     *      LogArea reference to form logArea
     */
    public TableBox(TreeTableView<ModbusFrame> table, LogArea logArea) {
        this.table = table;
        this.logArea = logArea;
    }
 
    
    /**
     * 
     * @param table
     *      TreeTableView reference to table
     * @param logArea
     *      LogArea reference to form logArea
     * @param serialCom
     *      SerialCom reference to serial port
     */
    public TableBox(TreeTableView<ModbusFrame> table, LogArea logArea, SerialCom serialCom) {
        this.table = table;
        this.logArea = logArea;
        this.serialCom = serialCom; 
    }
 
    // set period when you want import configuration from file
    public void setPeriod(String periodStr)
    {
    	Integer MinutesInt = 0;
    	Integer HoursInt = 0;
    	
    	// Example: "135 min" becomes 135, the loop subtracts 60 twice, and the result is 2 hours
    	// 15 minutes. Text that is not a number after stripping throws NumberFormatException.
    	MinutesInt = Integer.parseInt(periodStr.replaceAll(" min", "").trim());
    	while(MinutesInt>59)
		{
    		MinutesInt = MinutesInt - 60;
    		HoursInt++;
		}
    	Hours.getValueFactory().setValue(HoursInt);
        Minutes.getValueFactory().setValue(MinutesInt);
        
    }
    
    // set period when you want import configuration from file
    public void setPeriod(byte[] config)
    {
    	Integer MinutesInt = 0;
    	Integer HoursInt = 0;
    	
    	// Bytes 8 and 9 hold the period in minutes, high byte first, as written by getArrayConfig;
    	// e.g. 0x01,0x2C gives 300, which is 5 hours 0 minutes.
    	MinutesInt = ((0xFF&config[8])<<8) + (0xFF&config[9]);
    	while(MinutesInt>59)
		{
    		MinutesInt = MinutesInt - 60;
    		HoursInt++;
		}
    	Hours.getValueFactory().setValue(HoursInt);
        Minutes.getValueFactory().setValue(MinutesInt);
        
    }
    
    // when user send or import or export, return period value
    public int getPeriod()
    {
    	int Minutes = 0;
        int Hours = 0;
        
        Minutes = this.Minutes.getValue();
        Hours = this.Hours.getValue();
        
        // Example: 2 hours and 15 minutes give 135, the value stored in bytes 8 and 9 of the
        // configuration.
        return (Hours*60) + Minutes;
    }
    
    
    // update period minutes according to the RadioMessage number
    public void updatePeriod()
    {
    	// With zero hours, one message is allowed per 10 minutes, truncated: 35 minutes give 3.
    	if(0 == Hours.getValue())
        {
    		MaxRadioMessage = (int) (Minutes.getValue()/10.0);
    		txtMaxRadioMessage.setText(MaxRadioMessage.toString());
        	// The minimum of Minutes becomes 10 times the current message count, but at least 10,
        	// so the period cannot drop below what the messages need; e.g. 3 messages give 30–59.
        	// Counts above 5 leave the factory unchanged.
        	switch(NumberOfRadioMessage)
        	{
        	case 0:
        		SpinnerValueFactory<Integer> valueFactory =new SpinnerValueFactory.IntegerSpinnerValueFactory(10, 59, Minutes.getValue());
                Minutes.setValueFactory(valueFactory);
        		break;
        	case 1:
        		valueFactory =new SpinnerValueFactory.IntegerSpinnerValueFactory(10, 59, Minutes.getValue());
                Minutes.setValueFactory(valueFactory);
        		break;
        	case 2:
        		valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(20, 59, Minutes.getValue());
                Minutes.setValueFactory(valueFactory);
        		break;
        	case 3:
        		valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(30, 59, Minutes.getValue());
                Minutes.setValueFactory(valueFactory);
        		break;
        	case 4:
        		valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(40, 59, Minutes.getValue());
                Minutes.setValueFactory(valueFactory);
        		break;
        	case 5:
        		valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(50, 59, Minutes.getValue());
                Minutes.setValueFactory(valueFactory);
        		break;
        	}
        }
        else
        {
        	// With at least one hour, minutes may range over 0–59 and the limit is fixed at 6
        	// messages.
        	SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 59, Minutes.getValue());
            Minutes.setValueFactory(valueFactory);
        
            MaxRadioMessage = 6;
            txtMaxRadioMessage.setText(MaxRadioMessage.toString());
        }
    }
    
    // remove all frames and reset counters
    public boolean clear()
    {
    	// Resets rows and counters only; MaxRadioMessage and the spinner ranges are left as they
    	// are.
    	table.getRoot().getChildren().clear();
    	NumberOfRadioMessage = 0;
    	txtNumberRadioMessage.setText(NumberOfRadioMessage.toString());
    	NumberOfModbusFrame = 0;
    	txtNumberModbusFrame.setText(NumberOfModbusFrame.toString());
    	return true;
    }
    
    /**
     * 
     * @param logArea 
     *      LogArea reference to form logArea
     */
    public void setLogArea(LogArea logArea) {
        this.logArea = logArea;
    }
    
    /**
     * 
     * @param serialCom
     *      SerialCom reference to serial port
     */
    public void setSerialCom(SerialCom serialCom) {
        this.serialCom = serialCom;
    }

    /**
     * Emits one entry per frame: Index is the message position and ModbusFrame a running count
     * over all messages; messages with 2 and 1 frames give (0,0), (0,1), (1,2), each repeating its
     * message's radio header.
     */
    public List<JsonFile.RadioFrame> getJson()
    {
    	int i, j;
    	int index = 0;
    	int radioHeader = 0;
    	int radioSize,modbusFrameSize;
    	JsonFile.RadioFrame radioFrame;
    	List<JsonFile.RadioFrame> radioFrames = new ArrayList<>();

        radioSize = table.getRoot().getChildren().size();
        for(i=0;i<radioSize;i++)
        {
        	modbusFrameSize = table.getRoot().getChildren().get(i).getChildren().size();
        	radioHeader = table.getRoot().getChildren().get(i).getValue().getRadioHeader();
            TreeItem<ModbusFrame> item = table.getRoot().getChildren().get(i);
            for(j=0;j<modbusFrameSize;j++)
            {
            	radioFrame = new JsonFile.RadioFrame();
            	radioFrame.setIndex(i);
            	radioFrame.setModbusFrame(index);
            	radioFrame.setRadioHeader(radioHeader);
            	// add(List) decodes this string with parseHexBinary, so it must be hexadecimal for
            	// an export and import round trip.
            	radioFrame.setData(item.getChildren().get(j).getValue().getData.toString());
            	radioFrames.add(radioFrame);
            	index++;
            }
        }
        
        return radioFrames;
    }
    
    public byte[] getArrayConfig()
    {
    	int radioHeader;
    	byte[] config;
    	byte[] param;
    	int i,j;
    	int index = 0;
    	int length;
    	
    	int radioMessageSize,modbusFrameSize;

    	radioMessageSize = table.getRoot().getChildren().size();
        for(i=0;i<radioMessageSize;i++)
        {
        	modbusFrameSize = table.getRoot().getChildren().get(i).getChildren().size();
            for(j=0;j<modbusFrameSize;j++)
            {
            	index++;
            }
        }
        
        // serial port param
        length = 1+10+(10*MaxModbusFrame)+10+1+2;
        // getParameters must return at least 8 bytes, copied into bytes 12–19.
        param = rs485.getParameters();
        config = new byte[length];
        
        // index now holds the period in minutes, replacing the frame count computed above.
        index = getPeriod();
        
        // start byte
        config[0] = 123;// 0x7B
        // end byte
        config[config.length-3] = 125;// 0x7D
        // period
        config[1] = 123;
        config[2] = 0;
        config[3] = 0;
        config[4] = 0;
        config[5] = 0;
        config[6] = 0;
        config[7] = 0;		    	            
        // The period is stored high byte first, e.g. 135 gives 0x00, 0x87.
        config[8] = (byte)((index >> 8) & 0xFF);
        config[9] = (byte)(index & 0xFF);
        config[10] = 125;// 0x7D
        // parameters
        config[11] = 123;
        config[12] = param[0];
        config[13] = param[1];
        config[14] = param[2];
        config[15] = param[3];
        config[16] = param[4];
        config[17] = param[5];
        config[18] = param[6];
        config[19] = param[7];
        config[20] = 125;// 0x7D
        
    	int k;
    	int modbusFrameTotal = 0;

    	int radioSize = table.getRoot().getChildren().size();
        for(i=0;i<radioSize;i++)// for every radio message
        {
        	modbusFrameSize = table.getRoot().getChildren().get(i).getChildren().size();
        	radioHeader = table.getRoot().getChildren().get(i).getValue().getRadioHeader();
            index = 0;
            TreeItem<ModbusFrame> item = table.getRoot().getChildren().get(i);
        	for(j=0;j<modbusFrameSize;j++)// for every frame 
        	{
        		// Slot n starts at (n+2)*10+1, so 21, 31, 41 and so on. Each holds 123, the
        		// message position, the radio header's low byte, six data bytes and 125. Frames
        		// are written in table order, so one message's slots are contiguous, which
        		// add(byte[]) relies on.
        		k = (modbusFrameTotal+2)*10 + 1;
        		modbusFrameTotal++;
        		config[k] = 123;
            	config[k+1] = (byte)i;
            	config[k+2] = (byte)(0xFF & radioHeader);
            	
            	// toBytes must return at least six bytes.
            	byte[] frame = item.getChildren().get(index).getValue().getData.toBytes();
            	
            	config[k+3] = frame[0];
            	config[k+4] = frame[1];
            	config[k+5] = frame[2];
            	config[k+6] = frame[3];
            	config[k+7] = frame[4];
            	config[k+8] = frame[5];
            	config[k+9] = 125;
            	            	
                index++;
        	}
        }
        // fill the unused frame slots with empty frames
        for(j=modbusFrameTotal;j<MaxModbusFrame;j++)
        {
        	// Unused slots keep their delimiters but hold zero data, so add(byte[]) stops at the
        	// first of them because byte k+4 is zero.
        	k = (j+2)*10 + 1;// 21... 
        	config[k] = 123; 
    		config[k+1] = 0; 
    		config[k+2] = 0;
    		config[k+3] = 0; 
    		config[k+4] = 0; 
    		config[k+5] = 0;
    		config[k+6] = 0; 
    		config[k+7] = 0;
    		config[k+8] = 0;
    		config[k+9] = 125; 
        }
 
        // The CRC is computed while the last two bytes are still zero, then stored in them.
        byte[] crc = Modbus.getCRC(config);
    	config[config.length-2] = crc[0];
	    config[config.length-1] = crc[1];
    	
    	return config;
    }
    
    public boolean create(byte[] config)
    {
    	int i,index;
    	    	
    	// check lunght
    	if(!(config.length == (1+10+490+10+1+2)))
    		return false; // received char not ok
    	
    	// check CRC, code error
    	byte[] crc = Modbus.getCRC(config);
	    // compare crc
	    if(!(config[config.length-2] == crc[0]))
	        return false; 
	    if(!(config[config.length-1] == crc[1]))
	        return false; 
	    
	    // check start and end byte
	    if( !( (config[0] == 123) && (config[config.length-3] == 125) ) )
	    	return false;// error
	    	
	    // check delimiter
	    for( i=0; i<(51 /* NumRadioMessage+2 */) ; i++ )
	    {
	    	// Checks 51 ten-byte blocks starting at byte 1 (period, parameters and 49 frame
	    	// slots); each must start with 123 and end with 125.
	    	index = (i*10) + 1; 
	    	if( !( (config[index] == 123) && (config[index+9] == 125) ) )
	    		return false;// delimiter not present
	    }
	    
	    // check content	    
	    for( i=0; i<(51) ; i++ )
	    {
	    	index = (i*10) + 1; 
	    	if( !( (config[index] == 123) && (config[index+9] == 125) ) )
	    		continue;// no DATA
	    }
	    
	    // all ok!
	    
	    // clear table
	    clear();
	    // import period
	    setPeriod(config);
	    // import modbus frames
	    add(config);
	    
	    return true;
    }
    
/**
 * Same sequence as create(byte[]), but without validation; setPeriod(String) needs the period in
 * the "N min" form.
 */
public boolean create(JsonFile json)
{
    // clear table
    clear();
    
    
    // import period
    setPeriod(json.getPeriod());
    // import modbus frames
    add(json.getRadioFrames());
    
    return true;
}

/**
 * Consecutive entries sharing an Index form one message row. Because Index is also used as the
 * position among the root's children, entries must be ordered with Index 0, 1, 2 and so on.
 */
public void add(List<JsonFile.RadioFrame> radioFrames)
{
	    int j = 0;
	    String text = "";
	    int byteUsed = 0;
	    int index = -1;
	    Integer numRadioMessages = 0;
	    Integer numModbusFrames = 0;
	    ModbusFrame radioMessageRow = new ModbusFrame();

    	for(int i=0;i<radioFrames.size();i++)
    	{
    		ModbusFrame element = new ModbusFrame(logArea,serialCom);
    		JsonFile.RadioFrame radioFrame = radioFrames.get(i);
    		
    		 try
             {            	 
            	 // byte of data
            	 data = DatatypeConverter.parseHexBinary(radioFrame.getData());
            	 // convert byte to string
            	 element.setData(data);
            	 // A frame's byte cost comes from its quantity and function code through
            	 // ModbusFrame.getByteUsed.
            	 element.byteUsed = ModbusFrame.getByteUsed(element.getQuantity(), element.getFunctionCode());
            	 // check if is new radio header
            	 if(index != radioFrame.getIndex())
            	 {
            		 byteUsed = 0; // set byte used to 0
            		 
            		 // create radio header modbus frame
            		 numRadioMessages++;// calculate radio message number
     	             numModbusFrames++;// calculate modbus frame number
     	             
     	            index = radioFrame.getIndex();
     	             
     	            TreeItem<ModbusFrame> radioItem = new TreeItem<> (new ModbusFrame(radioFrame.getRadioHeader(),null,null,null,null));

                    TreeItem<ModbusFrame> item = new TreeItem<> (element);
                    radioItem.getChildren().add(item);
                    // add item to table
                    table.getRoot().getChildren().add(radioItem);
                    
                    // update byte used
                    radioMessageRow = table.getRoot().getChildren().get(index).getValue();
            		j = ModbusFrame.getByteUsed(element.getQuantity().intValue(), element.getFunctionCode());
            		byteUsed = byteUsed + j;
            		
            		// If a message exceeds 10 bytes, the whole table is cleared and the import
            		// stops without any signal to the caller, losing entries already added.
            		if(byteUsed>10)//not added
            		{
            			clear();
            			return;
            		}
            		else
            		{	 
            			text = "Byte used: " + Integer.toString(byteUsed) + "/10";
            			radioMessageRow.setFunctionCode(text);
            			radioMessageRow.byteUsed = byteUsed;
            		} 
            	 }
            	 else
            	 {
            		 // add modbus frame to table
            		 
            		 numModbusFrames++;// calculate modbus frame number
            			 	                    
                    TreeItem<ModbusFrame> item = new TreeItem<> (element);
                    // The frame is appended under the message row at its Index.
                    table.getRoot().getChildren().get(radioFrame.getIndex()).getChildren().add(item);
                 
                 // update byte used
            		j = ModbusFrame.getByteUsed(element.getQuantity().intValue(), element.getFunctionCode());
            		byteUsed = byteUsed + j;
            		
            		if(byteUsed>10)//not added
            		{
            			// clear table
                        clear();
            			
            			return;
            		}
            		else
            		{	 
            			text = "Byte used: " + Integer.toString(byteUsed) + "/10";
            			// radioMessageRow still refers to the row made at the last Index change,
            			// so its total keeps growing.
            			radioMessageRow.setFunctionCode(text);
            			radioMessageRow.byteUsed = byteUsed;
            		} 
            		
            	 }
            	 
            	 // update text to max radio message on box
            	 txtNumberModbusFrame.setText(numModbusFrames.toString());
            	 NumberOfModbusFrame = numModbusFrames;
            	 
            	 // update text to max modbus frame on box, when the period allows fewer
            	 if (MaxRadioMessage < numRadioMessages) {
            	 	txtMaxRadioMessage.setText(numRadioMessages.toString());
            	 	MaxRadioMessage = numRadioMessages;
            	 }
            	 
            	 txtNumberRadioMessage.setText(numRadioMessages.toString());
            	 NumberOfRadioMessage = numRadioMessages;
            		
             }
             catch(IndexOutOfBoundsException o) { }
    	}              
    }


public void add(byte[] config)
{
    int i, j;
    int start;
    int byteUsed = 0;
    int index = -1;
    int radioHeader;
    int numFrames = 0;
    Integer numRadioMessages = 0;
    Integer numModbusFrames = 0;
    String text = "";

    ModbusFrame radioMessageRow = new ModbusFrame();

    // setup vector
    byte[] data = new byte[6];
    
    // count modbus frames: stop at the first slot with function code 0
    i = 0;
    // Byte (i*10)+25 is the second data byte of slot i; counting stops at the first zero, so any
    // frame after an empty slot is ignored.
    while( ( i<MaxModbusFrame ) && (  (0xFF&config[(i*10)+21+4]) != 0 ) )
    {
    	numFrames = numFrames + 1;
    	i = i +1;
    }
    
    for(i=0; i<numFrames ;i++ )
    {
        
    	ModbusFrame element = new ModbusFrame(logArea,serialCom);

        // calculate start index
        start = (i*10)+21;

        // add data(without CRC) to modbus frame
        for(j=0;j<6;j++)
        {
        	// The six data bytes sit at offsets 3 to 8 of the slot; the same buffer is refilled
        	// for every frame.
        	data[j] = config[start+3+j];
        }
         
         try
         {
            element.setData(data);
            element.byteUsed = ModbusFrame.getByteUsed(element.getQuantity(), element.getFunctionCode());

            // get radio header
            radioHeader = 0xFF&config[start+2];

        	// check if is new radio message
        	if( index != (0xFF&config[start+1]) )
        	{
        		byteUsed = 0; // set byte used to 0
        		index++;

        		numRadioMessages++;// calculate radio message number
        		numModbusFrames++;// calculate modbus frame number

	            TreeItem<ModbusFrame> radioItem = new TreeItem<> (new ModbusFrame(radioHeader,null,null,null,null));
	            TreeItem<ModbusFrame> item = new TreeItem<> (element);
            	radioItem.getChildren().add(item);
                // add item to table
                table.getRoot().getChildren().add(radioItem);

                // update byte used
                radioMessageRow = table.getRoot().getChildren().get(index).getValue();
                // Unlike add(List), this method does not check the 10-byte limit; the total is
                // only stored and shown.
                byteUsed = byteUsed + ModbusFrame.getByteUsed(element.getQuantity().intValue(), element.getFunctionCode());

                text = "Byte used: " + Integer.toString(byteUsed) + "/10";
                radioMessageRow.setFunctionCode(text);
                radioMessageRow.byteUsed = byteUsed;
        	}
        	else
        	{
        		numModbusFrames++;// calculate modbus frame number

        		TreeItem<ModbusFrame> item = new TreeItem<> (element);
        		table.getRoot().getChildren().get(index).getChildren().add(item);

        		// update byte used
        		byteUsed = byteUsed + ModbusFrame.getByteUsed(element.getQuantity().intValue(), element.getFunctionCode());

        		text = "Byte used: " + Integer.toString(byteUsed) + "/10";
        		radioMessageRow.setFunctionCode(text);
        		radioMessageRow.byteUsed = byteUsed;
        	}

            // update text
            txtNumberModbusFrame.setText(numModbusFrames.toString());
        	NumberOfModbusFrame = numModbusFrames;

        	// update text, when the period allows fewer
        	if (MaxRadioMessage < numRadioMessages) {
        		txtMaxRadioMessage.setText(numRadioMessages.toString());
        		MaxRadioMessage = numRadioMessages;
        	}

        	// update text
        	txtNumberRadioMessage.setText(numRadioMessages.toString());
        	NumberOfRadioMessage = numRadioMessages;           
						                  
        }
        catch(IndexOutOfBoundsException o) { }
    }
}

}
