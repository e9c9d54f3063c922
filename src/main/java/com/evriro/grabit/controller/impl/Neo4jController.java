/*
 * Uploads the JSON file produced earlier to a Neo4j server, using the URL, user name and password
 * typed on this page. exportOnclick validates and trims the fields and stores them in the shared
 * StageUtil.neo4jConnection. It then runs GrabitHandler.toNeo4J on the pool and restores the
 * buttons on the FX thread for each outcome. The JSON path arrives through change into a static
 * field. setStageController starts a polling task that copies StageUtil.neo4jConnection into the
 * fields whenever StageUtil.neo4jInfoflag is raised.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.constant.DbConstant;
import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.model.Neo4jConnection;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.AlertUtil;
import com.evriro.grabit.util.ExecutorUtil;
import com.evriro.grabit.util.GrabitHandler;
import com.evriro.grabit.util.StageUtil;
import com.evriro.grabit.util.StrUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Neo4jController implements ControllerStage, Initializable {
    private static final Logger LOG = LogManager.getLogger(Neo4jController.class);
    StageUtil myController;
    @FXML
    private Button exportButton;

    @FXML
    private TextField serverIp;

    @FXML
    private Button loadConfigButton2;

    @FXML
    private Button returnButton;

    @FXML
    private TextField userid;

    @FXML
    private PasswordField token;

    @FXML
    private Label textt;

    /**
     * Static, so every instance of this controller shares the path last passed to change. It is
     * null until change runs.
     */
    private static String jsonPath;

    @FXML
    void exportOnclick(ActionEvent event) {
        String serverIpText = serverIp.getText();
        String tokenText = token.getText();
        String useridText = userid.getText();
        // Whitespace-only input counts as empty.
        if (null == serverIpText || "".equals(serverIpText.trim())) {
            LOG.error("neo4j connection info url cannot be empty.");
            AlertUtil.failAlert("url cannot be empty.");
            return;
        }
        if (null == tokenText || "".equals(tokenText.trim())) {
            LOG.error("neo4j connection info password cannot be empty.");
            AlertUtil.failAlert("password cannot be empty.");
            return;
        }
        if (null == useridText || "".equals(useridText.trim())) {
            LOG.error("neo4j connection info username cannot be empty.");
            AlertUtil.failAlert("username cannot be empty.");
            return;
        }
        serverIpText = serverIpText.trim();
        tokenText = tokenText.trim();
        useridText = useridText.trim();
        // Three buttons are disabled while the upload runs, and each branch below sets the label
        // back to "upload".
        exportButton.setText("processing...");
        exportButton.setDisable(true);
        returnButton.setDisable(true);
        loadConfigButton2.setDisable(true);
        // Effectively final copies of the trimmed values, for use in the worker lambda.
        String finalServerIpText = serverIpText;
        String finalUseridText = useridText;
        String finalTokenText = tokenText;
        // When a shared connection object exists it is updated in place, so every holder of that
        // object sees the new values. Otherwise one is created from the same three values.
        Neo4jConnection neo4jConnection = StageUtil.neo4jConnection;
        if(null==neo4jConnection)
            neo4jConnection = new Neo4jConnection(finalServerIpText, finalUseridText, finalTokenText);
        else{
            neo4jConnection.setPassword(finalTokenText);
            neo4jConnection.setUrl(finalServerIpText);
            neo4jConnection.setUserName(finalUseridText);
        }
        StageUtil.neo4jConnection = neo4jConnection;
        ExecutorUtil.POOL.execute(() -> {
            try {
                GrabitHandler grabitHandler = new GrabitHandler();
                // jsonPath is read when the worker runs, not when the button is clicked.
                Result<String> r = grabitHandler.toNeo4J(finalServerIpText, finalUseridText, finalTokenText, jsonPath);
                // Only the fixed text is shown, and the Result's message is not read.
                if (!r.success()) {
                    Platform.runLater(() -> {
                        exportButton.setText("upload");
                        exportButton.setDisable(false);
                        returnButton.setDisable(false);
                        loadConfigButton2.setDisable(false);
                        LOG.error("connection to neo4j failed.");
                        AlertUtil.failAlert("connection to neo4j failed.");
                    });
                    return;
                } else {
                    Platform.runLater(() -> {
                        exportButton.setText("upload");
                        exportButton.setDisable(false);
                        returnButton.setDisable(false);
                        loadConfigButton2.setDisable(false);
                        AlertUtil.successAlert("submit json to neo4j successful.");
                    });
                }
            } catch (Exception e) {
                LOG.error("submit json to neo4j failed.", e);
                Platform.runLater(() -> {
                    exportButton.setText("upload");
                    exportButton.setDisable(false);
                    returnButton.setDisable(false);
                    loadConfigButton2.setDisable(false);
                    AlertUtil.failAlert("submit json to neo4j failed.");
                });
            }
        });
    }

    @FXML
    void loadConfigOnclick2(ActionEvent event) {
        // Fills the URL and user name from the "neo4j" entry of DbConstant.neo4jInfos. The
        // password field keeps whatever was typed.
        Neo4jConnection dataSource = DbConstant.neo4jInfos.get("neo4j");
        serverIp.setText(dataSource.getUrl());
        userid.setText(dataSource.getUserName());
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        // Goes back to "lineageselect" without touching the shared static fields or the typed
        // values.
        myController.setStage("lineageselect", "neo4j");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Uses the same source as loadConfigOnclick2, with dealNullStr applied to each value
        // before it reaches a text field.
        serverIp.setText(StrUtil.dealNullStr(DbConstant.neo4jInfos.get("neo4j").getUrl()));
        userid.setText(StrUtil.dealNullStr(DbConstant.neo4jInfos.get("neo4j").getUserName()));
    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        this.myController = stageUtil;

        // Each call starts a pool task that loops without end. Once a second it checks
        // neo4jInfoflag, and an exception inside the loop is printed while the loop goes on.
        ExecutorUtil.POOL.execute(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    if (StageUtil.neo4jInfoflag) {
                        if (null != StageUtil.neo4jConnection) {
                            Platform.runLater(() -> {
                                serverIp.setText(StrUtil.dealNullStr(StageUtil.neo4jConnection.getUrl()));
                                userid.setText(StrUtil.dealNullStr(StageUtil.neo4jConnection.getUserName()));
                            });
                        }
                        // The flag is cleared even when no connection is stored, so one raise
                        // gives at most one refresh.
                        StageUtil.neo4jInfoflag = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void change(String text) {
        jsonPath = text;
        // For example, change("/out") shows "A json file is created under /out" and makes "/out"
        // the path passed to toNeo4J.
        textt.setText("A json file is created under " + text);
    }
}
