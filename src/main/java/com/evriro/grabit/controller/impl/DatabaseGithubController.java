/*
 * Lets the user pick a database type and one of two radio options before moving on from this
 * screen, with "Github" as the way back. The shared StageUtil.getMetadataInJSONFromDatabase holds
 * the next screen's name. initSelects and change set it to "SqlFlow". rd1 switches it to
 * "ConnectGitSnow" or "ConnectGit" and sets flag, and rd2 restores "SqlFlow". nextOnclick stores
 * the type, recomputes the name when flag is set, calls change on that stage and asks myController
 * to show it, so setStageController must run first.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.constant.DbConstant;
import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.StageUtil;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

public class DatabaseGithubController implements ControllerStage, Initializable {

    StageUtil myController;

    @FXML
    private ComboBox<String> type;
    @FXML
    private Label textt;
    @FXML
    private RadioButton rd1;
    @FXML
    private RadioButton rd2;
    /**
     * Set when rd1 becomes selected and cleared only when rd2 becomes selected; deselecting rd2
     * does not clear it.
     */
    private boolean flag = false;

    @FXML
    void nextOnclick(ActionEvent event) {
        StageUtil.dbType = type.getSelectionModel().getSelectedItem();
        StageUtil.dbTypeOne = null;
        StageUtil.show = "Databaset";
        // The form is chosen again by the type chosen now, because the rd1 listener saw the type
        // from when rd1 was toggled. flag marks rd1 as the latest pick.
        if (flag) {
            // For example, with "snowflake" chosen the stage named "ConnectFileSnow" is shown; any
            // other type, or null, gives "ConnectGit".
            StageUtil.getMetadataInJSONFromDatabase = "snowflake".equals(StageUtil.dbType) ? "ConnectFileSnow" : "ConnectGit";
        }
        // The target receives the type before setStage shows it, so getStageByName must return a
        // stage for this name.
        StageUtil.getStageByName(StageUtil.getMetadataInJSONFromDatabase).change(StageUtil.dbType);
        myController.setStage(StageUtil.getMetadataInJSONFromDatabase, "Databaset");
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "Databaset";
        myController.setStage("Github", "Databaset");

    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.initSelects(type, DbConstant.dbs);
    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        this.myController = stageUtil;
    }

    @Override
    public void change(String dbType) {
        textt.setText("A zip file is created under " + dbType);
        ObservableList options = FXCollections.observableArrayList(DbConstant.dbs);
        type.setItems(options);
        // The box is left empty if StageUtil.dbType is not in the list. flag and the radio buttons
        // keep their state, so a prior rd1 pick still drives nextOnclick.
        type.getSelectionModel().select(StageUtil.dbType);
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
    }

    private void initSelects(ComboBox<String> comboBox, List items) {
        ObservableList options = FXCollections.observableArrayList(items);
        comboBox.setItems(options);
        comboBox.getSelectionModel().selectFirst();
        // Registers each listener once, since initialize calls this only once per controller.
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
        this.rd1.selectedProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // This is true only on selection, so deselecting rd1 changes nothing.
                    if (observable.getValue()) {
                        if ("snowflake".equals(StageUtil.dbType)) {
                            StageUtil.getMetadataInJSONFromDatabase = "ConnectGitSnow";
                        } else {
                            StageUtil.getMetadataInJSONFromDatabase = "ConnectGit";
                        }
                        // Only ever set to 1 here; choosing rd2 does not reset it.
                        StageUtil.enableGetMetadataInJSONFromDatabase = 1;
                        flag = true;
                    }
                });
        this.rd2.selectedProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Unlike the other radio screens, flag is cleared inside this branch, so only
                    // selecting rd2 clears it.
                    if (observable.getValue()) {
                        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
                        flag = false;
                    }
                });

    }

}
