/*
 * Shows a JavaFX alert without waiting for it to close; both methods build the same dialog and
 * differ only in name.
 */
package com.evriro.grabit.util;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class AlertUtil {
    public static void successAlert(String messages) {
        // The single unlabeled button lets the user dismiss the dialog.
        Alert alert = new Alert(Alert.AlertType.NONE,
                messages,
                new ButtonType("", ButtonBar.ButtonData.YES));
        alert.show();
    }

    public static void failAlert(String messages) {
        Alert alert = new Alert(Alert.AlertType.NONE,
                messages,
                new ButtonType("", ButtonBar.ButtonData.YES));
        alert.show();
    }
}
