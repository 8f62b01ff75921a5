/*
 * Checks that the RS485 box round-trips through the device, either with Set and Get or with a
 * whole-image write. A block the program cannot accept must leave the box as it was.
 * SerialBox.getConfig and DeviceSerialCommunication.setParameters are also checked directly on
 * byte arrays.
 */
package it.zalmevan.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.zalmevan.modbus.utils.DeviceSerialCommunication;
import it.zalmevan.modbus.utils.Modbus;
import it.zalmevan.modbus.utils.SerialBox;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.Test;

/** Set and Get the device's RS485 parameters from the RS485 box. */
class ParametersTest extends ProgramHarness {

	@Test
	void setStoresTheBoxInTheDeviceAndGetBringsItBack() throws Exception {
		connected();
		setBox(19200, "Even", "7 bits", "2 stop bit", 2.5);
		click("btnSetParameters");
		setBox(9600, "None", "8 bits", "1 stop bit", 1.0);

		click("btnGetParameters");

		assertEquals("19200, Even, 7 bits, 2 stop bit, 2.5", box());
		assertTrue(log().contains("Get Parameters... Success!"));

		// the box's own parameter bytes, from its first values and from picked ones
		byte[][] config = fx(() -> {
			// A box on fresh controls gives its first values: 9600 as the four bytes 0, 0, 0x25,
			// 0x80, and a last timeout byte in tenths of a second, as 25 for 2.5 below shows.
			SerialBox box = new SerialBox(null, new ComboBox<>(), new ComboBox<>(), new ComboBox<>(), new ComboBox<>(), new Spinner<>());
			byte[] first = box.getConfig();
			// update reads the eight parameter bytes from offset 12, as in the memory image. The
			// picked 57600 (0xE100) and 0.3 s (3) then replace their bytes, while 2, 7 and 2 stay.
			controller.Box485.update(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x4B, 0, 2, 7, 2, 25});
			controller.cbModbusBaudrate.setValue(57600);
			controller.spTimeoutModbus.getValueFactory().setValue(0.3);
			return new byte[][] {first, controller.Box485.getConfig()};
		});
		assertArrayEquals(new byte[] {0, 0, 0x25, (byte) 0x80, 0, 8, 1, 10}, config[0]);
		assertArrayEquals(new byte[] {0, 0, (byte) 0xE1, 0, 2, 7, 2, 3}, config[1]);
	}

	@Test
	void getReadsWhatProgrammingTheDeviceWrote() throws Exception {
		connected();
		setBox(57600, "Odd", "8 bits", "1 stop bit", 0.3);
		click("btnWriteDevice");
		setBox(600, "None", "7 bits", "2 stop bit", 4.0);

		click("btnGetParameters");

		assertEquals("57600, Odd, 8 bits, 1 stop bit, 0.3", box());
	}

	@Test
	void aBlockThatIsNotAValidParameterBlockLeavesTheBoxAsItWas() throws Exception {
		connected();
		// the device holds parity 5, under a right CRC
		byte[] word = "SetParameters".getBytes();
		byte[] command = new byte[word.length + 12];
		System.arraycopy(word, 0, command, 0, word.length);
		// The block is '{', the eight bytes with parity 5, '}' and two CRC bytes. The device
		// stores any such block with a right CRC, so the refusal comes from the program's Get.
		System.arraycopy(withCrc(new byte[] {'{', 0, 0, 0x25, (byte) 0x80, 5, 8, 1, 10, '}', 0, 0}), 0, command, word.length, 12);
		fx(() -> PrimaryController.serialCom.sendBytes(command, command.length));
		setBox(38400, "Odd", "7 bits", "2 stop bit", 3.0);

		click("btnGetParameters");

		assertTrue(log().contains("Get Parameters... Error!"));
		assertEquals("38400, Odd, 7 bits, 2 stop bit, 3.0", box());

		// a wrong CRC, a wrong delimiter or a short block is refused too, and the values stay
		DeviceSerialCommunication rs485 = new DeviceSerialCommunication();
		byte[] good = withCrc(new byte[] {'{', 0, 0, 0x4B, 0, 2, 7, 2, 25, '}', 0, 0});
		byte[] wrongCrc = good.clone();
		wrongCrc[11]++;
		byte[] wrongEnd = good.clone();
		wrongEnd[9] = 0;
		// withCrc works in place, so wrongEnd now has a right CRC and only its '}' is wrong.
		withCrc(wrongEnd);
		assertFalse(rs485.setParameters(wrongCrc));
		assertFalse(rs485.setParameters(wrongEnd));
		// Ten bytes: the block without its CRC.
		assertFalse(rs485.setParameters(java.util.Arrays.copyOf(good, 10)));
		// The refused blocks leave the default 9600.
		assertEquals(9600, rs485.getBaudrate());
		assertTrue(rs485.setParameters(good));
		assertEquals(19200, rs485.getBaudrate());
		assertEquals(2.5, rs485.GetTimeout());
	}

	static byte[] withCrc(byte[] block) {
		byte[] crc = Modbus.getCRC(block);
		block[block.length - 2] = crc[0];
		block[block.length - 1] = crc[1];
		return block;
	}
}
