/*
 * Builds and shows the fixed-size main window from the primary.fxml layout and stylesheet. When
 * the window is hidden, it calls the controller's closeApplication before Platform.exit ends the
 * JavaFX runtime.
 */
package it.zalmevan.modbus;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * JavaFX App
 */
public class Application extends javafx.application.Application {

	@Override
	public void start(Stage stage) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(Application.class.getResource("primary.fxml"));
        Scene scene = new Scene(fxmlLoader.load());
        // The controller is read only after load(), because FXMLLoader creates it while loading
        // the layout.
        PrimaryController controller = fxmlLoader.getController();
        scene.getStylesheets().add(String.valueOf(Application.class.getResource("css/style.css")));
        stage.setTitle("NETTROTTER IoTools");
        stage.setScene(scene);
        stage.setResizable(false);
        stage.show();
        stage.setOnHidden(e -> {
            controller.closeApplication();
            Platform.exit();
        });
    }
	
    public static void main(String[] args) {
		launch();
    }

}
