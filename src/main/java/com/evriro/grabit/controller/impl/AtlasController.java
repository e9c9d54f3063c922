/*
 * JavaFX controller for a form whose FXML-injected controls are a server address field, a user id
 * field, a masked token field, a label, and export, load-config and return buttons. It implements
 * ControllerStage so StageUtil can hand it the stage controller and push text to it, and
 * Initializable so the FXML loader calls initialize after injection.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.StageUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

public class AtlasController implements ControllerStage, Initializable {

    @FXML
    private Button exportButton;

    @FXML
    private Label textt;

    @FXML
    private Button loadConfigButton2;

    @FXML
    private TextField serverIp;

    @FXML
    private Button returnButton;

    @FXML
    private TextField userid;

    /**
     * A PasswordField masks the typed token, unlike the plain TextFields for server and user id.
     */
    @FXML
    private PasswordField token;

    @FXML
    void returnOnclick(ActionEvent event) {

    }

    @FXML
    void exportOnclick(ActionEvent event) {

    }

    @FXML
    void loadConfigOnclick2(ActionEvent event) {

    }
    @Override
    public void setStageController(StageUtil myController) {

    }

    @Override
    public void change(String text) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
}
