/*
 * Shared base of the UI tests: it starts the JavaFX platform once per class, loads the main
 * window, and keeps stage and controller in static fields that every helper reads. Work runs on
 * the FX thread through fx, which blocks the test thread until that work is done. answering lets
 * an action stay blocked in a dialog while the test thread answers the dialog. Further helpers
 * fill the table, the period and the RS485 box, read the log, and wait for the device to connect.
 */
package it.zalmevan.modbus;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import it.zalmevan.modbus.utils.ModbusFrame;
import it.zalmevan.modbus.utils.TableBox;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Opens the main window as Application.start joins it (primary.fxml, its stylesheet, the controller)
 * and drives it as a user does. Each test class runs in its own JVM, beside the device stand-in.
 */
abstract class ProgramHarness {

	static final String HOLDING = "Read Holding Registers (0x03)";
	static final String INPUT = "Read Input Registers (0x04)";
	static final String COILS = "Read Coils (0x01)";
	/**
	 * Presses the dialog's OK_DONE button; a dialog without one stays open.
	 */
	static final Consumer<DialogPane> OK = pane -> press(pane, ButtonBar.ButtonData.OK_DONE);

	static Stage stage;
	static PrimaryController controller;

	@BeforeAll
	static void startProgram() throws Exception {
		// Platform.startup throws if the platform already runs in this JVM.
		Platform.startup(() -> { });
		fx(() -> {
			FXMLLoader fxmlLoader = new FXMLLoader(Application.class.getResource("primary.fxml"));
			Scene scene = new Scene(fxmlLoader.load());
			controller = fxmlLoader.getController();
			scene.getStylesheets().add(String.valueOf(Application.class.getResource("css/style.css")));
			stage = new Stage();
			stage.setScene(scene);
			stage.show();
			return null;
		});
	}

	@AfterAll
	static void closeProgram() throws Exception {
		fx(() -> {
			// The controller's own shutdown runs before the window is hidden, and Platform.exit
			// comes last.
			controller.closeApplication();
			stage.hide();
			return null;
		});
		Platform.exit();
	}

	/** Runs on the FX thread and waits for it. */
	static <T> T fx(Callable<T> call) throws Exception {
		// This must not be called on the FX thread: the task would queue behind the blocked
		// caller, and get would time out after 30 s. An exception thrown by call comes back
		// wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	static void click(Node node) {
		// A button with an action handler is fired. Any other node, such as one inside a table
		// row, gets a synthetic primary single click. This must run on the FX thread.
		if (node instanceof ButtonBase && ((ButtonBase) node).getOnAction() != null) {
			((ButtonBase) node).fire();
		} else {
			Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
		}
	}

	static void click(String id) throws Exception {
		fx(() -> {
			click(stage.getScene().lookup("#" + id));
			return null;
		});
	}

	/** Starts action on the FX thread, where it shows dialogs, and answers them one after another. */
	@SafeVarargs
	static void answering(Runnable action, Consumer<DialogPane>... replies) throws Exception {
		// The action is not awaited here. showAndWait inside it runs a nested event loop, so the
		// fx polls below still run while the action waits.
		FutureTask<Void> task = new FutureTask<>(action, null);
		Platform.runLater(task);
		for (Consumer<DialogPane> reply : replies) {
			boolean answered = false;
			// Each reply waits up to 100 polls of 50 ms, about 5 s, and answers whichever dialog
			// is on top. Replies must therefore come in the order the dialogs show.
			for (int i = 0; i < 100 && !answered; i++) {
				answered = fx(() -> {
					DialogPane pane = showingDialog();
					if (pane != null) reply.accept(pane);
					return pane != null;
				});
				if (!answered) Thread.sleep(50);
			}
			assertTrue(answered, "a dialog shows");
		}
		task.get(30, TimeUnit.SECONDS);
	}

	/** The topmost dialog: the last one shown. */
	static DialogPane showingDialog() {
		DialogPane top = null;
		for (Window window : Window.getWindows()) {
			// Only showing windows whose scene root is a DialogPane count; the result is null when
			// none shows.
			if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
				top = (DialogPane) window.getScene().getRoot();
			}
		}
		return top;
	}

	static void press(DialogPane pane, ButtonBar.ButtonData data) {
		for (ButtonType type : pane.getButtonTypes()) {
			if (type.getButtonData() == data) ((Button) pane.lookupButton(type)).fire();
		}
	}

	/** Fills the radio message dialog (a null function leaves the frame fields) and presses OK. */
	@SuppressWarnings("unchecked")
	static Consumer<DialogPane> frame(int header, String function, int device, int register, int quantity) {
		return pane -> {
			((Spinner<Integer>) pane.lookup(".spinner")).getValueFactory().setValue(header);
			if (function != null) {
				((ComboBox<String>) pane.lookup(".combo-box")).setValue(function);
				// Only text fields inside an HBox are kept; the first three, in lookup order, take
				// device, register and quantity.
				List<TextField> fields = pane.lookupAll(".text-field").stream()
						.filter(node -> node.getParent() instanceof HBox)
						.map(node -> (TextField) node).collect(Collectors.toList());
				fields.get(0).setText(String.valueOf(device));
				fields.get(1).setText(String.valueOf(register));
				fields.get(2).setText(String.valueOf(quantity));
			}
			press(pane, ButtonBar.ButtonData.OK_DONE);
		};
	}

	static TableBox table() {
		return controller.DeviceTable;
	}

	static List<TreeItem<ModbusFrame>> radioMessages() {
		return table().table.getRoot().getChildren();
	}

	static void newRadioMessage(int header, String function, int device, int register, int quantity) throws Exception {
		answering(() -> table().btnAddRadioMessage.fire(), frame(header, function, device, register, quantity));
	}

	/** Selects a row of the table, as a click on it does. */
	static void select(TreeItem<ModbusFrame> row) throws Exception {
		fx(() -> {
			// A frame under a collapsed radio message has no visible row, so its parent is
			// expanded before selection.
			if (row.getParent() != null) row.getParent().setExpanded(true);
			table().table.getSelectionModel().select(row);
			return null;
		});
	}

	static String log() throws Exception {
		// Every child of the log is cast to Text, and the texts are joined with nothing between
		// them.
		return fx(() -> controller.txtLog.getChildren().stream()
				.map(node -> ((Text) node).getText()).collect(Collectors.joining()));
	}

	static void setPeriod(int hours, int minutes) throws Exception {
		fx(() -> {
			controller.spHours.getValueFactory().setValue(hours);
			controller.spMinutes.getValueFactory().setValue(minutes);
			return null;
		});
	}

	/** Sets the RS485 box as a user picks its values. */
	@SuppressWarnings("unchecked")
	static void setBox(int baudrate, String parity, String dataBits, String stopBits, double timeout) throws Exception {
		fx(() -> {
			controller.cbModbusBaudrate.setValue(baudrate);
			controller.cbModbusParity.setValue(parity);
			controller.cbModbusDataBits.setValue(dataBits);
			controller.cbModbusStopBits.setValue(stopBits);
			controller.spTimeoutModbus.getValueFactory().setValue(timeout);
			return null;
		});
	}

	static String box() throws Exception {
		return fx(() -> controller.cbModbusBaudrate.getValue() + ", " + controller.cbModbusParity.getValue() + ", "
				+ controller.cbModbusDataBits.getValue() + ", " + controller.cbModbusStopBits.getValue() + ", "
				+ controller.spTimeoutModbus.getValue());
	}

	/** Waits until the device answers on its port; after a Close, presses Open as a user does. */
	static void connected() throws Exception {
		// Up to 150 rounds of 100 ms, about 15 s. The style colour 66BB6A on the status field,
		// together with an enabled Close, counts as connected. An enabled Open is pressed in each
		// round.
		for (int i = 0; i < 150; i++) {
			if (fx(() -> controller.txtStatConn.getStyle().contains("66BB6A") && !controller.btnCloseCom.isDisable())) return;
			if (fx(() -> !controller.btnOpenCom.isDisable())) click("btnOpenCom");
			Thread.sleep(100);
		}
		fail("the device did not connect");
	}
}
