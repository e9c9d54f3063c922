/*
 * Lets the user pick a database type and one of two radio options before leaving this screen, with
 * "Bitbucket" as the way back. The next screen's name lives in the shared
 * StageUtil.getMetadataInJSONFromDatabase. initSelects and change set it to "SqlFlow". rd1
 * switches it to "ConnectBitSnow" or "ConnectBit" and sets flag, and rd2 restores "SqlFlow".
 * nextOnclick stores the type, recomputes the name when flag is set, refreshes that stage with
 * change and asks myController to show it, so setStageController must run first.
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

public class DatabasebitController implements ControllerStage, Initializable {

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
     * True from rd1's selection until rd2's selected state next changes either way.
     */
    private boolean flag = false;

    @FXML
    void nextOnclick(ActionEvent event) {
        StageUtil.dbType = type.getSelectionModel().getSelectedItem();
        StageUtil.dbTypeOne = null;
        StageUtil.show = "Databasebit";
        // The rd1 listener saw StageUtil.dbType from when rd1 was toggled, so the form is chosen
        // again by the current choice. flag stays true only while rd1 was the last pick.
        if (flag) {
            // For example, "snowflake" gives "ConnectFileSnow", and any other type, including
            // null, gives "ConnectBit".
            StageUtil.getMetadataInJSONFromDatabase = "snowflake".equals(StageUtil.dbType) ? "ConnectFileSnow" : "ConnectBit";
        }
        // The target receives the type before setStage shows it, so getStageByName must return a
        // stage for this name.
        StageUtil.getStageByName(StageUtil.getMetadataInJSONFromDatabase).change(StageUtil.dbType);
        myController.setStage(StageUtil.getMetadataInJSONFromDatabase, "Databasebit");
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "Databasebit";
        myController.setStage("Bitbucket", "Databasebit");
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
        // The box is left empty when StageUtil.dbType is missing from the list. The radio buttons
        // and flag are left as they were.
        type.getSelectionModel().select(StageUtil.dbType);
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
    }

    private void initSelects(ComboBox<String> comboBox, List items) {
        ObservableList options = FXCollections.observableArrayList(items);
        comboBox.setItems(options);
        comboBox.getSelectionModel().selectFirst();
        // Listeners are added once, because initialize calls this a single time.
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
        this.rd1.selectedProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // This is true only when rd1 becomes selected, never on deselection.
                    if (observable.getValue()) {
                        if ("snowflake".equals(StageUtil.dbType)) {
                            StageUtil.getMetadataInJSONFromDatabase = "ConnectBitSnow";
                        } else {
                            StageUtil.getMetadataInJSONFromDatabase = "ConnectBit";
                        }
                        // Only ever set to 1 here; choosing rd2 leaves it unchanged.
                        StageUtil.enableGetMetadataInJSONFromDatabase = 1;
                        flag = true;
                    }
                });
        this.rd2.selectedProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (observable.getValue()) {
                        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
                    }
                    // Runs on rd2's deselection as well as its selection.
                    flag = false;
                });

    }
}
