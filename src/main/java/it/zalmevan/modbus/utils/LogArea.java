/*
 * Writes timestamped lines into a JavaFX TextFlow log and scrolls the enclosing ScrollPane down to
 * the newest entry. The static Print overloads take the target nodes explicitly; the instance
 * overloads pass the nodes stored by the two-argument constructor. Each line consists of a yellow
 * timestamp, a tag chosen from the message type, and the text, either as given or as a hex dump of
 * bytes.
 */
package it.zalmevan.modbus.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.ScrollPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.xml.bind.DatatypeConverter;

public final class LogArea {

    /**
     * Prints the bytes as one continuous uppercase hex string, without separators; for example,
     * bytes 0x01 0x03 appear as "0103".
     */
    public static void Print(TextFlow LogAreaTextFlow, ScrollPane LogAreaScrollPanel, String MessageType, byte[] out) {

        Text tTime = new Text();
        tTime.setText("[" + (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "]"));
        tTime.setFill(Color.YELLOW);
        tTime.setStyle("-fx-font: 14 arial;");

        Text tMessageType = new Text("[Message] ");
        tMessageType.setFill(Color.YELLOW);
        tMessageType.setStyle("-fx-font: 14 arial;");

        Text tMessage = new Text("");
        tMessage.setFill(Color.WHITE);
        tMessage.setStyle("-fx-font: 14 arial;");

        // A null or unrecognised type keeps the yellow "[Message] " tag; "ERROR" turns both the
        // tag and the message text red.
        if (null != MessageType) {
            switch (MessageType) {
                case "RX":
                    tMessageType.setText("[RX] ");
                    break;
                case "TX":
                    tMessageType.setText("[TX] ");
                    break;
                case "ERROR":
                    tMessageType.setText("[ERROR] ");
                    tMessageType.setFill(Color.RED);
                    tMessage.setFill(Color.RED);
                    break;
            }
        }

        tMessage.setText(DatatypeConverter.printHexBinary(out));

        LogAreaTextFlow.getChildren().add(tTime);
        LogAreaTextFlow.getChildren().add(tMessageType);
        LogAreaTextFlow.getChildren().add(tMessage);
        // The separate line-separator node ends the entry, so the next call starts on a new line.
        LogAreaTextFlow.getChildren().add(new Text(System.lineSeparator()));

        // A vertical value of 1.0 is the bottom of the scroll range, so the newest entry stays
        // visible.
        LogAreaScrollPanel.setVvalue(1.0f);

    }

    // Inserisce messaggi nel loggeraggio.
    public void Print(String MessageType, byte out[]) {
        // Needs the nodes from the two-argument constructor; after the no-argument constructor
        // both are null, and the static call throws when it reaches them.
        Print(LogAreaTextFlow, LogAreaScrollPanel, MessageType, out);
    }

    /**
     * Same layout and colour rules as the byte overload, but prints the string unchanged.
     */
    public static void Print(TextFlow LogAreaTextFlow, ScrollPane LogAreaScrollPanel, String MessageType, String str) {

        Text tTime = new Text();
        tTime.setText("[" + (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + "]"));
        tTime.setFill(Color.YELLOW);
        tTime.setStyle("-fx-font: 14 arial;");

        Text tMessageType = new Text("[Message] ");
        tMessageType.setFill(Color.YELLOW);
        tMessageType.setStyle("-fx-font: 14 arial;");

        Text tMessage = new Text("");
        tMessage.setFill(Color.WHITE);
        tMessage.setStyle("-fx-font: 14 arial;");

        if (null != MessageType) {
            switch (MessageType) {
                case "RX":
                    tMessageType.setText("[RX] ");
                    break;
                case "TX":
                    tMessageType.setText("[TX] ");
                    break;
                case "ERROR":
                    tMessageType.setText("[ERROR] ");
                    tMessageType.setFill(Color.RED);
                    tMessage.setFill(Color.RED);
                    break;
            }
        }

        tMessage.setText(str);

        LogAreaTextFlow.getChildren().add(tTime);
        LogAreaTextFlow.getChildren().add(tMessageType);
        LogAreaTextFlow.getChildren().add(tMessage);
        LogAreaTextFlow.getChildren().add(new Text(System.lineSeparator()));

        LogAreaScrollPanel.setVvalue(1.0f);
    }

    public void Print(String MessageType, String message) {
        Print(LogAreaTextFlow, LogAreaScrollPanel, MessageType, message);
    }

    /**
     * Removes every log entry by clearing all children of the TextFlow.
     */
    public static void Clear(TextFlow LogAreaTextFlow) {
        LogAreaTextFlow.getChildren().clear();
    }

    public TextFlow LogAreaTextFlow = null;
    public ScrollPane LogAreaScrollPanel = null;

    public LogArea() {

    }

    public LogArea(TextFlow LogAreaTextFlow, ScrollPane LogAreaScrollPanel) {
        this.LogAreaTextFlow = LogAreaTextFlow;
        this.LogAreaScrollPanel = LogAreaScrollPanel;
    }
}
