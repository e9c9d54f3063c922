/*
 * Backs the main connection form and, unlike its sibling forms, can fill itself from history info
 * raised elsewhere in the program. setStageController stores the navigator and also starts a pool
 * task. The task checks the static StageUtil flag once a second and, when the flag is set, calls
 * the inherited setStage on the FX thread. Button handlers pass field text or controls to
 * inherited BaseConnectController methods. rd1 and rd2 toggle isHistory and the history fields.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.ExecutorUtil;
import com.evriro.grabit.util.StageUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ConnectController extends BaseConnectController implements ControllerStage, Initializable {
    /**
     * Used only to record the InterruptedException that stops the polling loop.
     */
    private final static Logger LOG = LogManager.getLogger(ConnectController.class);
    /**
     * Null until setStageController runs; returnOnclick calls it directly.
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
     * Flipped only by the radio listeners in initialize; nextOnclick reads it to decide whether s2
     * is parsed.
     */
    private boolean isHistory = false;

    @FXML
    private Button testCon;

    @FXML
    void help(ActionEvent event) throws URISyntaxException, IOException {
        help();
    }

    @FXML
    void nextOnclick(ActionEvent event) {
        StageUtil.show = "Connect";
        // s2 is parsed only while isHistory holds; otherwise null leaves the 30-minute default.
        toJson(hostname.getText(), port.getText(), username.getText(), password.getText(), sid.getText(), extractSchema.getText()
                , excludedSchema.getText(), excludedSchema111.getText(), excludedSchema1111.getText(), isHistory, isHistory ? Integer.parseInt(s2.getText()) : null, nextButton, testCon, returnButton, loadConfigButton, rd1, rd2, s2, myController, StageUtil.show,null,null);
    }

    @FXML
    void testConn(ActionEvent event) {
        testConnection(hostname.getText(), port.getText(), username.getText(), password.getText(), sid.getText(), nextButton, testCon, returnButton, loadConfigButton, rd1, rd2, s2);
    }


    @FXML
    void loadConfigOnclick(ActionEvent event) {
        loadConfig(hostname, password, username, sid, port, extractSchema, excludedSchema);
    }


    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "Connect";
        // This form returns to the fixed screen name "Database". The other connect forms use
        // StageUtil.showTwo.
        this.myController.setStage("Database", "Connect");
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Only a change to selected triggers the update, so deselection events leave the fields as
        // they are.
        this.rd1.selectedProperty().addListener((observable, oldValue, newValue) -> {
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
        // Polls for history info selected elsewhere and fills the form with it
        ExecutorUtil.POOL.execute(() -> {
            // The polling ends only on an interrupt. Each call to setStageController submits one more
            // such loop to the pool.
            try {
                while (true) {
                    // A raised flag is noticed up to about one second later.
                    Thread.sleep(1000);
                    if (StageUtil.dataBaseHistoryInfoflag) {
                        if (null != StageUtil.dataBaseHistoryInfo) {
                            // The form is filled on the FX thread.
                            Platform.runLater(() -> setStage(hostname, password, username, sid, port, extractSchema, excludedSchema));
                        }
                        // The flag is cleared whether or not the info was present. A raised flag
                        // with null info is consumed without filling anything, and the queued fill
                        // may run after this reset.
                        StageUtil.dataBaseHistoryInfoflag = false;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is logged and ends the polling.
                LOG.error(e.getMessage(), e);
            }
        });
    }

    @Override
    public void change(String change) {

    }
}
