/*
 * Checks that the table, the period and the RS485 box survive a round trip, either written to the
 * device and read back as a memory image, or saved to a JSON file and opened again. Each test
 * fills the same content with fillTable and changes it with clearAll. It then compares the text
 * from tableAndPeriod and box with TABLE and BOX. A broken image must leave the table untouched.
 */
package it.zalmevan.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.zalmevan.modbus.utils.JsonFile;
import it.zalmevan.modbus.utils.Modbus;
import it.zalmevan.modbus.utils.ModbusFrame;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;

/** Program the device, import its memory image, save and open a JSON file. */
class MemoryTest extends ProgramHarness {

	/**
	 * Each radio message prints its header, then its bytes-used text, then its frames. 6/10 is 2
	 * holding registers at 2 bytes each plus 16 coils at 1 byte per 8 (4 + 2). The 3 input
	 * registers give 6.
	 */
	static final String TABLE = "5 Byte used: 6/10 [Read Holding Registers (0x03) 1 0 2, Read Coils (0x01) 1 0 16] "
			+ "7 Byte used: 6/10 [Read Input Registers (0x04) 2 100 3] ";
	static final String BOX = "19200, Even, 8 bits, 1 stop bit, 2.0";

	/** Two radio messages, one with two frames, 1 h 20 min, and the RS485 box. */
	static void fillTable() throws Exception {
		answering(() -> table().btnDeleteAll.fire(), OK);
		setPeriod(1, 20);
		newRadioMessage(5, HOLDING, 1, 0, 2);
		// Add puts the new frame under the selected radio message, so that message is selected
		// first.
		select(radioMessages().get(0));
		answering(() -> table().menuContextAdd.fire(), frame(5, COILS, 1, 0, 16));
		newRadioMessage(7, INPUT, 2, 100, 3);
		setBox(19200, "Even", "8 bits", "1 stop bit", 2.0);
	}

	static void clearAll() throws Exception {
		answering(() -> table().btnDeleteAll.fire(), OK);
		// These values differ from fillTable's, so a later match can only come from an import or a
		// file.
		setBox(600, "None", "7 bits", "2 stop bit", 5.0);
		setPeriod(0, 30);
	}

	static String tableAndPeriod() throws Exception {
		return fx(() -> {
			StringBuilder text = new StringBuilder();
			for (TreeItem<ModbusFrame> radio : radioMessages()) {
				text.append(radio.getValue().getRadioHeader()).append(' ').append(radio.getValue().getFunctionCode()).append(" [");
				for (TreeItem<ModbusFrame> row : radio.getChildren()) {
					ModbusFrame frame = row.getValue();
					text.append(row == radio.getChildren().get(0) ? "" : ", ").append(frame.getFunctionCode()).append(' ')
							.append(frame.getDevice()).append(' ').append(frame.getStartAddress()).append(' ').append(frame.getQuantity());
				}
				text.append("] ");
			}
			return text.append(controller.spHours.getValue()).append(" h ").append(controller.spMinutes.getValue()).append(" min").toString();
		});
	}

	@Test
	void exportProgramsTheDevice() throws Exception {
		connected();
		fillTable();

		click("btnWriteDevice");

		assertTrue(log().contains("Program device... Ok!"));
	}

	@Test
	void importBringsBackWhatWasExported() throws Exception {
		connected();
		fillTable();
		click("btnWriteDevice");
		clearAll();

		click("btnReadDevice");

		assertTrue(log().contains("Get data memory ... Success!"));
		assertEquals(TABLE + "1 h 20 min", tableAndPeriod());
		assertEquals(BOX, box());
		assertEquals("3", fx(() -> table().txtNumberModbusFrame.getText()));

		// an imported frame gives back its bytes when deleted
		select(radioMessages().get(0).getChildren().get(1));
		answering(() -> table().menuContextDelete.fire(), OK);
		// Deleting the 16-coil frame gives back its 2 bytes, so 6 becomes 4.
		assertEquals("Byte used: 4/10", fx(() -> radioMessages().get(0).getValue().getFunctionCode()));
	}

	@Test
	void aBadImageIsRefusedAndLeavesTheTableAsItWas() throws Exception {
		connected();
		fillTable();
		byte[] image = fx(() -> table().getArrayConfig());
		// the device holds an image whose second frame slot lacks its '{', under a right CRC
		byte[] broken = image.clone();
		broken[31] = 0;
		// The CRC is recomputed over the changed image and stored in its last two bytes. The
		// device therefore stores the image, and the refusal on Read Device comes from the missing
		// '{'.
		byte[] crc = Modbus.getCRC(broken);
		broken[512] = crc[0];
		broken[513] = crc[1];
		// Sent straight to the port, outside the program's export. The device answers ACK to an
		// image it stores, and that ACK is read here.
		fx(() -> PrimaryController.serialCom.sendBytes(broken, broken.length));
		assertEquals("ACK", new String(fx(() -> PrimaryController.serialCom.read(3))));

		click("btnReadDevice");

		assertTrue(log().contains("Get data memory... Error!"));
		assertEquals(TABLE + "1 h 20 min", tableAndPeriod());

		// an image with a wrong CRC is refused the same way
		byte[] wrongCrc = image.clone();
		wrongCrc[513]++;
		// create refuses a wrong CRC, and the unchanged image rebuilds the same table.
		assertFalse(fx(() -> table().create(wrongCrc)));
		assertTrue(fx(() -> table().create(image)));
		assertEquals(TABLE + "1 h 20 min", tableAndPeriod());
	}

	@Test
	void aSavedFileOpensAgainTheSame() throws Exception {
		fillTable();
		File file = Files.createTempFile("config", ".json").toFile();

		// btnSaveFileOnClick, once its file is chosen
		fx(() -> {
			JsonFile jsonfile = new JsonFile();
			// The period is saved in minutes: 1 h 20 min gives 60 + 20 = 80, written as "80 min".
			int Period = (int) controller.spHours.getValue() * 60;
			jsonfile.setPeriod(Integer.toString(Period += (int) controller.spMinutes.getValue()) + " min");
			jsonfile.setRs485Parameters(controller.Box485.getJson());
			jsonfile.setRadioFrames(controller.DeviceTable.getJson());
			new ObjectMapper().writeValue(file, jsonfile);
			return null;
		});
		clearAll();
		// btnOpenFileOnClick, once its file is chosen
		fx(() -> {
			JsonFile jsonfile = new ObjectMapper().readValue(file, JsonFile.class);
			// Minutes are set to 59 first, and after create the period reads 1 h 20 min again,
			// from the 80 stored.
			controller.spMinutes.getValueFactory().setValue(59);
			controller.DeviceTable.create(jsonfile);
			// The file holds the baudrate and the timeout as text with " bps" and " s" after them,
			// which are stripped before parsing.
			controller.cbModbusBaudrate.setValue(Integer.parseInt(jsonfile.getRs485Parameters().baudrate.replaceAll(" bps", "").trim()));
			controller.cbModbusParity.setValue(jsonfile.getRs485Parameters().parity);
			controller.cbModbusStopBits.setValue(jsonfile.getRs485Parameters().stopBits);
			controller.cbModbusDataBits.setValue(jsonfile.getRs485Parameters().dataBits);
			controller.spTimeoutModbus.getValueFactory().setValue(Double.parseDouble(jsonfile.getRs485Parameters().timeout.replaceAll(" s", "").trim()));
			return null;
		});

		assertEquals(TABLE + "1 h 20 min", tableAndPeriod());
		assertEquals(BOX, box());
	}
}
