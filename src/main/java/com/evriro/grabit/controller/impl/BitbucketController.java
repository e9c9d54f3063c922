/*
 * Bitbucket repository form. The file chooser stores an ssh key path in
 * StageUtil.bitRepoHistoryInfo; next hands the form fields to BaseRepoController.next with
 * "DatabasebitSQL" as the target; and return goes to "Index". setStageController also starts a
 * pool task that polls StageUtil.bitRepoHistoryInfoflag once a second. When the flag is set, the
 * task refills username and url from the saved record, blanks the password, and clears the flag.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.model.RepoHistoryInfo;
import com.evriro.grabit.util.ExecutorUtil;
import com.evriro.grabit.util.StageUtil;
import com.evriro.grabit.util.StrUtil;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Bitbucket repository screen. It always calls next with bitbucket true, so it reads and writes
 * StageUtil.bitRepoHistoryInfo.
 */
public class BitbucketController extends BaseRepoController implements ControllerStage, Initializable {
    private static final Logger LOG = LogManager.getLogger(BitbucketController.class);

    @FXML
    private PasswordField ps;

    @FXML
    private TextField url;

    @FXML
    private TextField username;

    @FXML
    private Button nextButton;
    @FXML
    private Button returnButton;
    /**
     * Set only in setStageController; both navigation handlers use it, so that call must come
     * first.
     */
    private StageUtil myController;
    private File fileInfo;
    @FXML
    private Button file;

    @FXML
    void fileClick(ActionEvent event) {

        Stage stage = new Stage();
        FileChooser fileChooser = new FileChooser();
        //显示文件选择对话框
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setTitle("Choose Directory");
        // Opens a single-file dialog owned by a fresh Stage; a cancel returns null and leaves the
        // record and the button text unchanged.
        fileInfo = fileChooser.showOpenDialog(stage);
        if (null != fileInfo) {
            RepoHistoryInfo repoHistoryInfo = StageUtil.bitRepoHistoryInfo;
            if (null == repoHistoryInfo) {
                repoHistoryInfo = new RepoHistoryInfo();
            }
            repoHistoryInfo.setSshkeyPath(fileInfo.getPath());
            // 设置显示的文件夹路径
            file.setText(fileInfo.getPath());
            StageUtil.bitRepoHistoryInfo = repoHistoryInfo;
        }
    }

    @FXML
    void nextOnclick(ActionEvent event) {
        // "Bitbucket" is the stage to return to, and true makes next use bitRepoHistoryInfo.
        next(url.getText(), username.getText(), ps.getText(), nextButton, returnButton, file, "Bitbucket", "DatabasebitSQL", myController, true);
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        StageUtil.show = "Bitbucket";
        myController.setStage("Index", "Bitbucket");
    }

    @Override
    public void setStageController(StageUtil myController) {
        this.myController = myController;
        // The loop has no exit, so this task holds a pool thread as long as it runs; an
        // InterruptedException is logged and polling carries on.
        ExecutorUtil.POOL.execute(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    if (StageUtil.bitRepoHistoryInfoflag) {
                        // 回显
                        if (null != StageUtil.bitRepoHistoryInfo) {
                            Platform.runLater(() -> {
                                this.username.setText(StrUtil.dealNullStr(StageUtil.bitRepoHistoryInfo.getUsername()));
                                this.ps.setText("");
                                this.url.setText(StrUtil.dealNullStr(StageUtil.bitRepoHistoryInfo.getUrl()));
                            });
                        }
                        // The flag is cleared right after the refill is queued, so each time it is
                        // set the form is refilled once; the queued block reads the record when it
                        // runs.
                        StageUtil.bitRepoHistoryInfoflag = false;
                    }
                } catch (InterruptedException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void change(String text) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Gives the file button its upload icon once the FXML fields are injected.
        setImg(file);
    }

}
