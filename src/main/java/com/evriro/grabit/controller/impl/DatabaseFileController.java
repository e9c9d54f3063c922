/*
 * Lets the user pick a database type from DbConstant.dbs and one of two radio options, then opens
 * the screen named by the shared StageUtil.getMetadataInJSONFromDatabase. initSelects and change
 * set that name to "SqlFlow". The rd1 listener replaces it with a connect-form name and sets flag,
 * and rd2 restores "SqlFlow". nextOnclick stores the chosen type, refreshes the target screen
 * through its change method and asks myController to switch to it, so setStageController must run
 * before either button is used.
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

public class DatabaseFileController implements ControllerStage, Initializable {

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
     * True from the moment rd1 becomes selected until rd2's selected state next changes in either
     * direction.
     */
    private boolean flag = false;

    @FXML
    void nextOnclick(ActionEvent event) {
        // This is null only when the box has no selection, for example when DbConstant.dbs is
        // empty, because initSelects selects the first item.
        StageUtil.dbType = type.getSelectionModel().getSelectedItem();
        StageUtil.dbTypeOne = null;
        StageUtil.show = "DatabaselocalT";
        // The rd1 listener used StageUtil.dbType as it stood when rd1 was toggled, so the form is
        // chosen again by the type chosen now. flag is true only while rd1 was the latest pick.
        if (flag) {
            StageUtil.getMetadataInJSONFromDatabase = "snowflake".equals(StageUtil.dbType) ? "ConnectFileSnow" : "ConnectFile";
        }
        // The target is given the type before it is shown, so getStageByName must return a stage
        // for this name.
        StageUtil.getStageByName(StageUtil.getMetadataInJSONFromDatabase).change(StageUtil.dbType);
        myController.setStage(StageUtil.getMetadataInJSONFromDatabase, "DatabaselocalT");
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "DatabaselocalT";
        myController.setStage("LocalFileT", "DatabaselocalT");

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
        // rd1, rd2 and flag are not touched, so if rd1 is still chosen, nextOnclick rebuilds the
        // connect-form name from flag. The box is left empty if StageUtil.dbType is not in the
        // list.
        textt.setText("A zip file is created under " + dbType);
        ObservableList options = FXCollections.observableArrayList(DbConstant.dbs);
        type.setItems(options);
        type.getSelectionModel().select(StageUtil.dbType);
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
    }

    private void initSelects(ComboBox<String> comboBox, List items) {
        ObservableList options = FXCollections.observableArrayList(items);
        comboBox.setItems(options);
        comboBox.getSelectionModel().selectFirst();
        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
        this.rd1.selectedProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // getValue() equals newValue, so this runs only when rd1 becomes selected and
                    // never when it is deselected.
                    if (observable.getValue()) {
                        if ("snowflake".equals(StageUtil.dbType)) {
                            StageUtil.getMetadataInJSONFromDatabase = "ConnectFileSnow";
                        } else {
                            StageUtil.getMetadataInJSONFromDatabase = "ConnectFile";
                        }
                        // This class only ever sets this to 1, so choosing rd2 afterwards leaves
                        // it at 1.
                        StageUtil.enableGetMetadataInJSONFromDatabase = 1;
                        flag = true;
                    }
                });
        this.rd2.selectedProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (observable.getValue()) {
                        StageUtil.getMetadataInJSONFromDatabase = "SqlFlow";
                    }
                    // Runs when rd2 is deselected as well as when it is selected.
                    flag = false;
                });

    }

}
