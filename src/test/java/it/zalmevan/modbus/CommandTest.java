/*
 * Drives the Modbus command box and the button of a table frame against the device, and checks the
 * log for the bytes sent as [TX] and received as [RX], in hex. Clear is checked by the number of
 * Text nodes left in the log.
 */
package it.zalmevan.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Modbus command box, the ">" button of a frame, Clear. */
class CommandTest extends ProgramHarness {

	@Test
	void theCommandBoxSendsItsFrameAndLogsTheAnswer() throws Exception {
		connected();
		fx(() -> {
			controller.cbFunctionCodeCommand.setValue(HOLDING);
			controller.txtDeviceAddressCommand.setText("1");
			controller.checkbox2.fire();
			// The start address "10" goes out as 0x0010 in the frames checked below.
			controller.txtStartAddressCommand.setText("10");
			controller.txtQuantityCommand.setText("2");
			return null;
		});

		click("btnCommand");

		// registers 0x10 and 0x11 hold their own address
		assertTrue(log().contains("[TX] 010300100002C5CE"), log());
		assertTrue(log().contains("[RX] 010304001000113BFA"), log());

		fx(() -> {
			controller.cbFunctionCodeCommand.setValue(INPUT);
			return null;
		});
		click("btnCommand");
		assertTrue(log().contains("[TX] 010400100002700E"), log());

		// an emptied field counts as 0
		fx(() -> {
			controller.txtQuantityCommand.setText("");
			return null;
		});
		click("btnCommand");
		// Only the frame up to the quantity is checked: an empty quantity puts 0000 there,
		// whatever CRC follows.
		assertTrue(log().contains("[TX] 010400100000"), log());
	}

	@Test
	void theButtonOfAFrameSendsItAndNeedsAnOpenPort() throws Exception {
		connected();
		newRadioMessage(1, COILS, 1, 0, 16);

		fx(() -> {
			click(radioMessages().get(0).getChildren().get(0).getValue().getAction());
			return null;
		});

		// coils 1, 3, 5... are on
		assertTrue(log().contains("[TX] 0101000000103DC6"), log());
		assertTrue(log().contains("[RX] 010102AAAA4723"), log());

		click("btnCloseCom");
		// one message: nothing is sent, nor read
		answering(() -> click(radioMessages().get(0).getChildren().get(0).getValue().getAction()), OK);
		assertTrue(log().endsWith("No Serial Port!" + System.lineSeparator()), log());
	}

	@Test
	void clearEmptiesTheLog() throws Exception {
		connected();
		click("btnGetParameters");
		assertTrue(fx(() -> controller.txtLog.getChildren().size()) > 0);

		click("btnClearData");

		assertEquals(0, fx(() -> controller.txtLog.getChildren().size()));
	}
}
