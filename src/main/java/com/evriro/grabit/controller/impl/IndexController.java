package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.util.StageUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

/**
 * Start screen. Each button opens the first screen of one route; those screens' return buttons
 * come back here.
 */
public class IndexController implements ControllerStage, Initializable {

    private StageUtil myController;

    @FXML
    void databaseOnclick(ActionEvent event) {
        StageUtil.show = "Index";
        myController.setStage("Database", "Index");
    }

    @FXML
    void githubOnclick(ActionEvent event) {
        StageUtil.show = "Index";
        myController.setStage("Github", "Index");
    }

    @FXML
    void bitbucketOnclick(ActionEvent event) {
        StageUtil.show = "Index";
        myController.setStage("Bitbucket", "Index");
    }

    @FXML
    void localDirOnclick(ActionEvent event) {
        StageUtil.show = "Index";
        myController.setStage("LocalFile", "Index");
    }

    @FXML
    void localFileOnclick(ActionEvent event) {
        StageUtil.show = "Index";
        myController.setStage("LocalFileT", "Index");
    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        this.myController = stageUtil;
    }

    @Override
    public void change(String text) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
}
