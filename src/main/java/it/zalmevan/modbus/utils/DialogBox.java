package it.zalmevan.modbus.utils;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class DialogBox {

    // mostra il messaggio; dal thread della seriale lo passa al thread FX
    public static void messageBox(String message, Alert.AlertType type) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> messageBox(message, type));
            return;
        }
        Alert alert = new Alert(type);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
