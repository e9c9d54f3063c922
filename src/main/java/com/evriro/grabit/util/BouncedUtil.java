package com.evriro.grabit.util;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class BouncedUtil {
    public static void successBounced(String messages) {
        Alert alert = new Alert(Alert.AlertType.NONE,
                messages,
                new ButtonType("", ButtonBar.ButtonData.YES));
        alert.show();
    }

    public static void failBounced(String messages) {
        Alert alert = new Alert(Alert.AlertType.NONE,
                messages,
                new ButtonType("", ButtonBar.ButtonData.YES));
        alert.show();
    }
}
