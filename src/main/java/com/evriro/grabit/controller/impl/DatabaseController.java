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

/**
 * Database type page of the database route. next opens the connect form for the chosen type:
 * "ConnectSnow" for snowflake, "Connect" for every other type.
 */
public class DatabaseController implements ControllerStage, Initializable {

    StageUtil myController;

    @FXML
    private ComboBox<String> type;

    @FXML
    void nextOnclick(ActionEvent event) {
        StageUtil.dbType = type.getSelectionModel().getSelectedItem();
        // The database route has no metastore step, so dbType alone is the type.
        StageUtil.dbTypeOne = null;
        StageUtil.show = "Database";
        if ("snowflake".equals(StageUtil.dbType)) {
            myController.setStage("ConnectSnow", "Database");
        } else {
            myController.setStage("Connect", "Database");
        }
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "Database";
        myController.setStage("Index", "Database");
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

    }

    private void initSelects(ComboBox<String> comboBox, List items) {
        ObservableList options = FXCollections.observableArrayList(items);
        comboBox.setItems(options);
        comboBox.getSelectionModel().selectFirst();
    }
}
