/*
 * Collects the connection details of the "ConnectGit" page and passes them to the
 * BaseConnectController helpers: toJson on Next, testConnection on Test, and loadConfig on Load.
 * Unlike the Snowflake-style forms, it has no role or query-history type field. The two radio
 * buttons set isHistory and show or hide the history-period controls, and nextOnclick reads that
 * flag. Each navigation handler first stores this page's name in StageUtil.show.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.StageUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

/**
 * Connection form for the "ConnectGit" page. Field text and the controls themselves are handed to
 * the base class helpers.
 */
public class ConnectGitController extends BaseConnectController implements ControllerStage, Initializable {
    /**
     * Injected through setStageController. The navigation handlers call into it, so it must be set
     * before they run.
     */
    StageUtil myController;
    @FXML
    private TextField hostname;

    @FXML
    private PasswordField password;

    @FXML
    private TextField port;

    @FXML
    private TextField extractSchema;

    @FXML
    private TextField excludedSchema;

    @FXML
    private TextField excludedSchema111;

    @FXML
    private TextField excludedSchema1111;


    @FXML
    private TextField username;

    @FXML
    private TextField sid;

    @FXML
    private Button nextButton;

    @FXML
    private Button returnButton;

    @FXML
    private Button loadConfigButton;

    @FXML
    private TextField s2;

    @FXML
    private Label s1;

    @FXML
    private Label s3;

    @FXML
    private RadioButton rd1;

    @FXML
    private RadioButton rd2;
    /**
     * Changed only by the rd1 and rd2 listeners. Its false start means no history period is sent
     * until rd1 is selected.
     */
    private boolean isHistory = false;

    @FXML
    private Button testCon;

    @FXML
    void nextOnclick(ActionEvent event) {
        // If history is on and s2 is blank or not an integer, parseInt throws
        // NumberFormatException before toJson runs.
        StageUtil.show = "ConnectGit";
        // s2 is parsed only while isHistory holds; otherwise null leaves the 30-minute default. The
        // two trailing nulls mean no role and no query-history type.
        toJson(hostname.getText(), port.getText(), username.getText(), password.getText(), sid.getText(), extractSchema.getText()
                , excludedSchema.getText(), excludedSchema111.getText(), excludedSchema1111.getText(), isHistory, isHistory ? Integer.parseInt(s2.getText()) : null, nextButton, testCon, returnButton, loadConfigButton, rd1, rd2, s2, myController, StageUtil.show,null,null);
    }

    @FXML
    void loadConfigOnclick(ActionEvent event) {
        // Seven controls are passed to the loader; the two extra excluded-schema fields are not.
        loadConfig(hostname, password, username, sid, port, extractSchema, excludedSchema);
    }


    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "ConnectGit";
        // Return goes to the page name held in showTwo, which was recorded earlier in the flow,
        // not to a fixed page.
        this.myController.setStage(StageUtil.showTwo, "ConnectGit");
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.rd1.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // The listener runs only when rd1 becomes selected, so a deselect leaves the history
            // controls as they are.
            if (observable.getValue()) {
                s1.setVisible(true);
                s2.setVisible(true);
                s3.setVisible(true);
                isHistory = true;
            }
        });
        this.rd2.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (observable.getValue()) {
                s1.setVisible(false);
                s2.setVisible(false);
                s3.setVisible(false);
                isHistory = false;
            }
        });
    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        myController = stageUtil;
    }

    @Override
    public void change(String change) {

    }

    @FXML
    void testConn(ActionEvent event) {
        // Test sends the five text values that Next also sends, plus the buttons, radios and s2 as
        // controls.
        testConnection(hostname.getText(), port.getText(), username.getText(), password.getText(), sid.getText(), nextButton, testCon, returnButton, loadConfigButton, rd1, rd2, s2);
    }

    @FXML
    void help(ActionEvent event) throws URISyntaxException, IOException {
        help();
    }
}
