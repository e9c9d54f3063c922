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
 * GitHub repository screen. It always calls next with bitbucket false, so it reads and writes
 * StageUtil.repoHistoryInfo.
 */
public class GithubController extends BaseRepoController implements ControllerStage, Initializable {
    private static final Logger LOG = LogManager.getLogger(GithubController.class);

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
    private StageUtil myController;
    private File fileInfo;
    @FXML
    private Button file;

    /**
     * The chosen key file path goes into repoHistoryInfo and onto the button. Cancelling the
     * dialog leaves everything unchanged.
     */
    @FXML
    void fileClick(ActionEvent event) {

        Stage stage = new Stage();
        FileChooser fileChooser = new FileChooser();
        //显示文件选择对话框
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setTitle("Choose Directory");
        fileInfo = fileChooser.showOpenDialog(stage);
        if (null != fileInfo) {
            RepoHistoryInfo repoHistoryInfo = StageUtil.repoHistoryInfo;
            if (null == repoHistoryInfo) {
                repoHistoryInfo = new RepoHistoryInfo();
            }
            repoHistoryInfo.setSshkeyPath(fileInfo.getPath());
            // 设置显示的文件夹路径
            file.setText(fileInfo.getPath());
            StageUtil.repoHistoryInfo = repoHistoryInfo;
        }
    }

    @FXML
    void nextOnclick(ActionEvent event) {
        // "Github" is recorded as the screen to return to, and "DatabasetSQL" is shown on
        // success.
        next(url.getText(), username.getText(), ps.getText(), nextButton, returnButton, file, "Github", "DatabasetSQL", myController, false);
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        // Records this screen before going to Index.
        StageUtil.show = "Github";
        myController.setStage("Index", "Github");
    }

    @Override
    public void setStageController(StageUtil myController) {
        this.myController = myController;
        // Polls once a second for repoHistoryInfoflag. When the flag is set, it refills
        // username and url from history, clears the password, and resets the flag so each request
        // is handled once. The loop never exits.
        ExecutorUtil.POOL.execute(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    if (StageUtil.repoHistoryInfoflag) {
                        // 回显
                        if (null != StageUtil.repoHistoryInfo) {
                            Platform.runLater(() -> {
                                this.username.setText(StrUtil.dealNullStr(StageUtil.repoHistoryInfo.getUsername()));
                                this.ps.setText("");
                                this.url.setText(StrUtil.dealNullStr(StageUtil.repoHistoryInfo.getUrl()));
                            });
                        }
                        StageUtil.repoHistoryInfoflag = false;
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
        // The file button shows the upload icon from load time.
        setImg(file);
    }

}
