package it.zalmevan.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.zalmevan.modbus.utils.SerialCom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Find and connect the device, Close and Open, the serial settings dialog. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionTest extends ProgramHarness {

	@Test
	@Order(1) // the first connection
	void theDeviceIsFoundAndAnswersInTheGreenStatusField() throws Exception {
		connected();

		assertEquals("ttyACM0", fx(() -> controller.txtCom.getText()));
		assertTrue(fx(() -> controller.txtStatConn.getText()).contains("stand-in"));
		assertTrue(SerialCom.getPort().isOpen());
		// the serial settings, which replace the port, wait for Close
		assertTrue(fx(() -> controller.configCom.isDisable()));

		// a first answer still awaited at the next tick, as from a late device, keeps the open port
		controller.firstBoot = true;
		// Waits up to 5 s, 50 times 100 ms, for the next tick to clear firstBoot.
		for (int i = 0; i < 50 && controller.firstBoot; i++) Thread.sleep(100);
		assertFalse(controller.firstBoot);
		// No dialog is left showing after that tick.
		assertNull(fx(() -> showingDialog()));
		assertTrue(SerialCom.getPort().isOpen());
	}

	@Test
	void closeDisconnectsAndOpenConnectsAgain() throws Exception {
		connected();

		click("btnCloseCom");
		assertEquals("Disconnected", fx(() -> controller.txtStatConn.getText()));
		assertFalse(SerialCom.getPort().isOpen());
		// a command on the closed port says so once and fails
		answering(() -> click(stage.getScene().lookup("#btnGetParameters")), OK);
		assertTrue(log().endsWith("SerialCom Error!" + System.lineSeparator()), log());

		// a port held by another program: Open, and the first tick too, say so once and leave Open to the user
		Process held = new ProcessBuilder("flock", "-o", "/dev/ttyACM0", "sleep", "60").start();
		// Gives flock time to take its exclusive lock on the device file, which it holds while its
		// 60 s sleep runs.
		Thread.sleep(500);
		answering(() -> controller.btnOpenComOnClick(), OK);
		controller.firstBoot = true;
		// Answers the dialog the first tick shows, so the action only has to start the wait.
		answering(() -> { }, OK);
		// Five more seconds of ticks must bring no second dialog.
		Thread.sleep(5000);
		assertNull(fx(() -> showingDialog()));
		assertFalse(fx(() -> controller.btnOpenCom.isDisable()));
		// Ends flock early, which frees the lock before Open.
		held.destroy();

		click("btnOpenCom");
		connected();
		assertTrue(SerialCom.getPort().isOpen());
	}

	@Test
	@SuppressWarnings("unchecked")
	void theSerialSettingsAreShownAndSavedInTheHomeFolder() throws Exception {
		Path home = Files.createTempDirectory("home");
		// The settings file goes under user.home, so it is pointed at a fresh folder before the
		// dialog saves into it.
		System.setProperty("user.home", home.toString());
		connected();
		click("btnCloseCom");

		answering(() -> click(controller.configCom), pane -> {
			ComboBox<String> port = (ComboBox<String>) pane.lookup(".combo-box");
			assertEquals("ttyACM0", port.getItems().get(0));
			OK.accept(pane);
		});

		assertEquals("9600,8,0,1", fx(() -> controller.configCom.getText()));
		JsonNode saved = new ObjectMapper().readTree(home.resolve("modbus/config.json").toFile());
		assertEquals("ttyACM0", saved.get("com").asText());
		assertEquals(9600, saved.get("baudrate").asInt());
		assertEquals(100, saved.get("timeout").asInt());

		// with no port picked, the port stays and the dialog says so
		answering(() -> click(controller.configCom), pane -> {
			((ComboBox<String>) pane.lookup(".combo-box")).setValue(null);
			// OK goes through runLater so this reply returns first, and the second OK then answers
			// the dialog that OK brings up.
			Platform.runLater(() -> OK.accept(pane));
		}, OK);
		assertEquals("ttyACM0", fx(() -> controller.txtCom.getText()));
	}
}
