/*
 * Read-only page between the SqlFlow and lineageselect stages: change fills the text area from
 * shared static state, and both buttons only switch stages, naming "Detail" as the page left.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.StageUtil;
import com.evriro.grabit.util.StrUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;

/**
 * Shows the reply of the last SQLFlow submit, which SqlFlowController leaves in
 * StageUtil.detailText before it calls change.
 */
public class DetailController implements ControllerStage, Initializable {

    /**
     * Null until setStageController runs, so both button handlers need that call first.
     */
    StageUtil myController;

    @FXML
    private TextArea detail;

    @FXML
    void nextOnclick(ActionEvent event) {
        myController.setStage("lineageselect", "Detail");
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        myController.setStage("SqlFlow", "Detail");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        this.myController = stageUtil;
    }

    @Override
    public void change(String text) {
        // The text argument is ignored; the shown text comes from StageUtil.detailText, which must
        // be set before change is called.
        detail.setText(StrUtil.dealNullStr(StageUtil.detailText));
    }
}
