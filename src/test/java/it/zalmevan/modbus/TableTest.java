/*
 * Exercises the radio message table: New, Add, Edit, Delete and Delete All. Each radio message is
 * limited to 10 bytes of answer data, and the number of radio messages is limited by the period.
 * Each test starts from an empty table and a 1 h period, and reads the counters and a message's
 * bytes-used text.
 */
package it.zalmevan.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.zalmevan.modbus.utils.ModbusFrame;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Editing the table within its limits, and the period that sets how many radio messages fit. */
class TableTest extends ProgramHarness {

	@BeforeEach
	void emptyTable() throws Exception {
		answering(() -> table().btnDeleteAll.fire(), OK);
		setPeriod(1, 0);
	}

	/**
	 * Reads as "radio messages di their maximum, frames di their maximum", for example "1 di 6, 1
	 * di 49".
	 */
	static String counters() throws Exception {
		return fx(() -> table().txtNumberRadioMessage.getText() + " di " + table().txtMaxRadioMessage.getText() + ", "
				+ table().txtNumberModbusFrame.getText() + " di " + table().txtMaxModbusFrame.getText());
	}

	static String bytesUsed(int radio) throws Exception {
		return fx(() -> radioMessages().get(radio).getValue().getFunctionCode());
	}

	@Test
	void newAndAddFollowTheBytesUsedUpToTen() throws Exception {
		newRadioMessage(5, HOLDING, 1, 0, 2);
		// Two holding registers take 2 bytes each: 4 of 10.
		assertEquals("Byte used: 4/10", bytesUsed(0));
		assertEquals("1 di 6, 1 di 49", counters());

		TreeItem<ModbusFrame> radio = radioMessages().get(0);
		select(radio);
		answering(() -> table().menuContextAdd.fire(), frame(5, COILS, 1, 0, 16));
		// 16 coils take 1 byte per 8: 4 + 2 = 6.
		assertEquals("Byte used: 6/10", bytesUsed(0));
		assertEquals(2, radio.getChildren().size());

		// 5 registers take 10 bytes more: not added
		select(radio.getChildren().get(1));
		answering(() -> table().menuContextAdd.fire(), frame(5, HOLDING, 1, 0, 5));
		assertEquals("Byte used: 6/10", bytesUsed(0));
		assertEquals(2, radio.getChildren().size());
		// The refused frame is not counted either: 2 of 49.
		assertEquals("1 di 6, 2 di 49", counters());

		// nor is an edit that takes it past 10 bytes
		answering(() -> table().menuContextEdit.fire(), frame(5, HOLDING, 1, 0, 5));
		assertEquals("Byte used: 6/10", bytesUsed(0));
		// The edit would give 4 + 10 = 14 bytes, so the frame keeps its coils function.
		assertEquals(COILS, radio.getChildren().get(1).getValue().getFunctionCode());
	}

	@Test
	void editDeleteAndDeleteAll() throws Exception {
		newRadioMessage(5, HOLDING, 1, 0, 2);
		TreeItem<ModbusFrame> radio = radioMessages().get(0);
		select(radio);
		answering(() -> table().menuContextAdd.fire(), frame(5, COILS, 1, 0, 16));
		newRadioMessage(7, INPUT, 2, 100, 3);

		select(radio.getChildren().get(1));
		answering(() -> table().menuContextEdit.fire(), frame(5, COILS, 3, 40000, 8));
		ModbusFrame edited = radio.getChildren().get(1).getValue();
		assertEquals("Read Coils (0x01) 3 40000 8", edited.getFunctionCode() + " " + edited.getDevice() + " " + edited.getStartAddress() + " " + edited.getQuantity());
		// the edited frame uses 1 byte where it used 2
		assertEquals("Byte used: 5/10", bytesUsed(0));
		select(radio);
		// A null function fills only the header spinner, so this edits the radio message itself.
		answering(() -> table().menuContextEdit.fire(), frame(9, null, 0, 0, 0));
		assertEquals(9, radio.getValue().getRadioHeader());

		select(radio.getChildren().get(0));
		answering(() -> table().menuContextDelete.fire(), OK);
		// Deleting the 4-byte holding frame leaves the single coil byte: 5 - 4 = 1.
		assertEquals("Byte used: 1/10", bytesUsed(0));
		assertEquals("2 di 6, 2 di 49", counters());

		select(radioMessages().get(1));
		answering(() -> table().menuContextDelete.fire(), OK);
		// Deleting a radio message takes its frame with it, so 2 frames become 1.
		assertEquals("1 di 6, 1 di 49", counters());

		answering(() -> table().btnDeleteAll.fire(), OK);
		assertEquals(0, radioMessages().size());
		assertEquals("0 di 6, 0 di 49", counters());
	}

	@Test
	void thePeriodSetsHowManyRadioMessagesFit() throws Exception {
		setPeriod(0, 30);
		// Three radio messages fit at 30 min, and six at 1 h and at 2 h 30 min; the frame limit
		// stays 49.
		assertEquals("0 di 3, 0 di 49", counters());
		for (int header = 1; header <= 3; header++) newRadioMessage(header, HOLDING, 1, 0, 1);

		// a fourth does not fit: New opens no dialog
		Platform.runLater(() -> table().btnAddRadioMessage.fire());
		Thread.sleep(500);
		assertNull(fx(() -> showingDialog()));
		assertEquals("3 di 3, 3 di 49", counters());

		setPeriod(2, 30);
		assertEquals("3 di 6, 3 di 49", counters());
	}
}
