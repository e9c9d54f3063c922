/*
 * Lets the user pick a database type and moves to a metadata-option screen, with "Bitbucket" as
 * the way back. nextOnclick copies the selection into StageUtil.dbType and dbTypeOne and records
 * this screen in showOne. It picks "MetaDataOptionSpark" for "hive" or "sparksql" and
 * "MetaDataOption" otherwise, then switches through myController, which setStageController must
 * supply before any click.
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

public class DatabasebitSQLController implements ControllerStage, Initializable{

    /**
     * Set by setStageController; both handlers call setStage on it.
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
        StageUtil.showOne = "DatabasebitSQL";
        // A null selection does not throw here, because the constants come first, and it falls to
        // "MetaDataOption". "sparksql" gives "MetaDataOptionSpark".
        if ("hive".equals(StageUtil.dbType) || "sparksql".equals(StageUtil.dbType)){
            StageUtil.getMetadataInJSONFromDatabase = "MetaDataOptionSpark";
        }else{
            StageUtil.getMetadataInJSONFromDatabase = "MetaDataOption";
        }
        myController.setStage(StageUtil.getMetadataInJSONFromDatabase, "DatabasebitSQL");
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.showOne = "DatabasebitSQL";
        myController.setStage("Bitbucket", "DatabasebitSQL");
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
        // The label uses the argument while the box selects the shared StageUtil.dbType; an
        // unlisted value leaves the box empty.
        textt.setText("A zip file is created under " + dbType);
        ObservableList options = FXCollections.observableArrayList(DbConstant.dbs);
        type.setItems(options);
        // Unlike the radio-button screens, this leaves StageUtil.getMetadataInJSONFromDatabase as
        // it was.
        type.getSelectionModel().select(StageUtil.dbType);
    }

    private void initSelects(ComboBox<String> comboBox, List items) {
        ObservableList options = FXCollections.observableArrayList(items);
        comboBox.setItems(options);
        // Preselecting the first item keeps nextOnclick's type non-null unless DbConstant.dbs is
        // empty.
        comboBox.getSelectionModel().selectFirst();
    }

}
