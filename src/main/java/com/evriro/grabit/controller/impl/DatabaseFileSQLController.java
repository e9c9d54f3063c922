/*
 * Lets the user pick a database type and moves to a metadata-option screen chosen by that type.
 * nextOnclick copies the selection into both StageUtil.dbType and dbTypeOne and records this
 * screen in showOne. It then picks "MetaDataOptionSpark" for "hive" or "sparksql" and
 * "MetaDataOption" for anything else, and asks myController to switch. Unlike the radio-button
 * screens, it calls change on no target.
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

public class DatabaseFileSQLController implements ControllerStage, Initializable{

    /**
     * Set by setStageController; both click handlers use it, so it must be set before any click.
     */
    StageUtil myController;

    @FXML
    private ComboBox<String> type;
    @FXML
    private Label textt;

    @FXML
    void nextOnclick(ActionEvent event) {
        StageUtil.dbType = type.getSelectionModel().getSelectedItem();
        StageUtil.dbTypeOne = type.getSelectionModel().getSelectedItem();
        StageUtil.showOne = "DatabaselocalTSQL";
        // Because the constants come first in the equals calls, a null selection does not throw
        // and falls to "MetaDataOption". Choosing "sparksql" yields "MetaDataOptionSpark".
        if ("hive".equals(StageUtil.dbType) || "sparksql".equals(StageUtil.dbType)){
            StageUtil.getMetadataInJSONFromDatabase = "MetaDataOptionSpark";
        }else{
            StageUtil.getMetadataInJSONFromDatabase = "MetaDataOption";
        }

        myController.setStage(StageUtil.getMetadataInJSONFromDatabase, "DatabaselocalTSQL");
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.showOne = "DatabaselocalTSQL";
        myController.setStage("LocalFileT", "DatabaselocalTSQL");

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
        // Unlike the radio-button screens, this leaves StageUtil.getMetadataInJSONFromDatabase
        // unchanged. The box is left empty when StageUtil.dbType is not in DbConstant.dbs.
        textt.setText("A zip file is created under " + dbType);
        ObservableList options = FXCollections.observableArrayList(DbConstant.dbs);
        type.setItems(options);
        type.getSelectionModel().select(StageUtil.dbType);
    }

    private void initSelects(ComboBox<String> comboBox, List items) {
        ObservableList options = FXCollections.observableArrayList(items);
        comboBox.setItems(options);
        // Gives nextOnclick a non-null type unless the list is empty.
        comboBox.getSelectionModel().selectFirst();
    }

}
