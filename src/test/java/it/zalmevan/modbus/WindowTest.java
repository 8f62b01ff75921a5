/*
 * Runs the program through Application.main on a thread of its own and checks its main window. It
 * then closes that window and checks that main returns, the serial port is closed and no
 * non-daemon thread is left. Test 2 relies on the thread and the stage that test 1 stores in
 * static fields, hence the fixed order.
 */
package it.zalmevan.modbus;

import static it.zalmevan.modbus.ProgramHarness.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.zalmevan.modbus.utils.SerialCom;

import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.TreeTableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The program starts as its users start it, and closing its window ends it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {

	static Thread program;
	static Stage stage;

	@Test
	@Order(1)
	void theMainWindowOpensWithItsTablePanel() throws Exception {
		// main is expected to keep running until the window closes, so it gets its own thread.
		program = new Thread(() -> Application.main(new String[0]), "the program's main");
		program.start();
		for (int i = 0; i < 100 && stage == null; i++) {
			Thread.sleep(100);
			try {
				// Until the program has started the JavaFX platform, Platform.runLater in fx
				// throws IllegalStateException. The exception is caught, and the lookup is retried
				// for up to 10 s.
				stage = fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(window -> (Stage) window).findFirst().orElse(null));
			} catch (IllegalStateException notStartedYet) {
			}
		}

		assertEquals("NETTROTTER IoTools", stage.getTitle());
		assertFalse(stage.isResizable());
		assertTrue(stage.getScene().getStylesheets().get(0).endsWith("css/style.css"));
		AnchorPane center = (AnchorPane) stage.getScene().lookup("#AncPnCenter");
		// The table panel is the VBox child placed at x 345, and its second child must be the tree
		// table.
		VBox tablePanel = (VBox) center.getChildren().stream().filter(node -> node.getLayoutX() == 345 && node instanceof VBox)
				.findFirst().orElseThrow();
		assertTrue(tablePanel.getChildren().get(1) instanceof TreeTableView);
		for (String id : new String[] {"txtLog", "scrollPanel", "cbModbusBaudrate", "cbFunctionCodeCommand", "spHours", "spMinutes"}) {
			assertTrue(stage.getScene().lookup("#" + id).isVisible(), id);
		}
	}

	@Test
	@Order(2)
	void closingTheWindowClosesThePortAndEndsTheProgram() throws Exception {
		Thread.sleep(3000); // the serial check finds and opens the device's port
		assertTrue(SerialCom.getPort().isOpen());
		fx(() -> { // the window's close button
			stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});

		program.join(10000);
		assertFalse(program.isAlive(), "Application.main returned");
		assertFalse(SerialCom.getPort().isOpen());
		Set<String> left = null;
		// Threads may take a moment to end after main returns, so they are listed every 100 ms for
		// up to 5 s. Any non-daemon thread left would keep the JVM alive.
		for (int i = 0; i < 50; i++) {
			left = Thread.getAllStackTraces().keySet().stream()
					.filter(thread -> thread.isAlive() && !thread.isDaemon() && thread != Thread.currentThread())
					.map(Thread::getName).collect(Collectors.toSet());
			if (left.isEmpty()) break;
			Thread.sleep(100);
		}
		assertEquals(Set.of(), left, "threads that keep the program running");
	}
}
