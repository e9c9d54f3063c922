/*
 * Collects SQLFlow connection settings from a form, checks them, and submits a job through
 * GrabitHandler on a pool thread, then switches the app to the Detail stage. Results go back
 * through static fields on StageUtil: token, jobId, userId, taskName, jobStatus,
 * sqlFlowHistoryInfo and detailText. Other controllers read those fields after the switch.
 * setStageController must be called before the button handlers, because they use the stored
 * StageUtil. That call also starts a background poller that refills the form whenever
 * StageUtil.sqlFlowHistoryInfoflag is raised. Worker threads change the UI only through
 * Platform.runLater.
 */
package com.evriro.grabit.controller.impl;

import com.alibaba.fastjson.JSONException;
import com.evriro.grabit.constant.DbConstant;
import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.model.LocalFileHistoryInfo;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.model.SQLFlowHistoryInfo;
import com.evriro.grabit.model.SqlFlowDataSource;
import com.evriro.grabit.util.AlertUtil;
import com.evriro.grabit.util.ExecutorUtil;
import com.evriro.grabit.util.FileNameUtil;
import com.evriro.grabit.util.GrabitHandler;
import com.evriro.grabit.util.StageUtil;
import com.evriro.grabit.util.StrUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SqlFlowController implements ControllerStage, Initializable {

    private static final Logger LOG = LogManager.getLogger(SqlFlowController.class);

    /**
     * Stage switcher set by setStageController; exportOnclick and returnOnclick need it to be set
     * before they run.
     */
    StageUtil myController;

    @FXML
    private Button exportButton;

    @FXML
    private TextField serverIp;

    @FXML
    private Button loadConfigButton2;

    @FXML
    private Button loadConfigButton3;

    @FXML
    private TextField serverPort;

    @FXML
    private Button returnButton;

    @FXML
    private TextField userid;

    @FXML
    private PasswordField token;

    /**
     * Hint label whose text is chosen by change.
     */
    @FXML
    private Label textt;

    /**
     * <p>Title: exportOnclick</p>
     * <p>Description: 提交按钮</p>
     * @param event 点击事件
     */
    @FXML
    void exportOnclick(ActionEvent event) {
        // All four fields are read on the FX thread before any work moves to the pool.
        String serverIpText = serverIp.getText();
        String serverPortText = serverPort.getText();
        String tokenText = token.getText();
        String useridText = userid.getText();


        // Only server and user id are required, so an empty port or token passes through. Trimming
        // comes after this check, so a value of only spaces is accepted and submitted as an empty
        // string.
        if (null == serverIpText || "".equals(serverIpText)) {
            LOG.error("sqlflow connection info serverIp cannot be empty.");
            AlertUtil.failAlert("serverIp cannot be empty.");
            return;
        } else if (null == useridText || "".equals(useridText)) {
            LOG.error("sqlflow connection info userId cannot be empty.");
            AlertUtil.failAlert("userId cannot be empty.");
            return;
        }

        serverIpText = serverIpText.trim();
        serverPortText = serverPortText.trim();
        tokenText = tokenText.trim();
        useridText = useridText.trim();






        // Submit, return and both config buttons stay disabled while the request runs, so a second
        // submit or a stage change cannot start in the middle of it. Each completion path below
        // enables them again.
        exportButton.setText("processing...");
        exportButton.setDisable(true);
        returnButton.setDisable(true);
        loadConfigButton2.setDisable(true);

        loadConfigButton3.setDisable(true);

        // Effectively-final copies are needed because the reassigned locals cannot be captured by
        // the lambda.
        String finalServerIpText = serverIpText;
        String finalUseridText = useridText;
        String finalServerPortText = serverPortText;
        String finalTokenText = tokenText;
        ExecutorUtil.POOL.execute(() -> {
            try {
                // 提交SqlFlow job
                GrabitHandler grabitHandler = new GrabitHandler();

                // Server and port are published before the call, so they are set even when the
                // submit fails.
                StageUtil.ip = finalServerIpText;
                StageUtil.port = finalServerPortText;

                String dbType;
                // StageUtil.dbTypeOne takes priority when it is not blank; otherwise
                // StageUtil.dbType is used.
                if (!StrUtil.isBlank(StageUtil.dbTypeOne)) {
                    dbType = StageUtil.dbTypeOne;
                } else {
                    dbType = StageUtil.dbType;
                }

                String objectCodeEncloseChar = null;
                String objectCodeEscapeChar = null;
                String csvFormat = null;



                LocalFileHistoryInfo localFileHistoryInfo = StageUtil.localFileHistoryInfo;
                // When the selected local file path ends in .csv, the job is sent with a fixed
                // csvFormat value and a double quote as both the enclose and the escape character.
                // Otherwise all three stay null.
                if (null != localFileHistoryInfo && null != localFileHistoryInfo.getFilePath() && (localFileHistoryInfo.getFilePath().endsWith(".csv"))) {
                    csvFormat = "123456";
                    objectCodeEncloseChar = "\"";
                    objectCodeEscapeChar = "\"";
                }

                // Submits the file at FileNameUtil.getSubmitPath(); the trailing arguments are the
                // same constants on every submit.
                final Result<String> r = grabitHandler.toSqlFlow(
                        finalServerIpText, finalServerPortText, finalUseridText, finalTokenText,
                        FileNameUtil.getSubmitPath(),
                        dbType,
                        csvFormat,
                        objectCodeEncloseChar,
                        objectCodeEscapeChar,
                        false,
                        "simple",
                        false,
                        false,
                        "",
                        "",
                        false
                        );

                // On success, the token, job id and user id that later export calls need are
                // stored. On failure, only jobStatus is set to 3 and the earlier session values
                // are left untouched.
                if (r.success()) {
                    StageUtil.token = grabitHandler.getToken();
                    StageUtil.jobId = grabitHandler.getJobId();
                    StageUtil.userId = finalUseridText;
                    StageUtil.taskName = grabitHandler.getJobName();
                    LOG.info("==============job id is: {} ==============" + StageUtil.jobId);
                } else {
                    StageUtil.jobStatus = 3;
                }

                // History and detail text are stored whether or not the submit succeeded, so the
                // Detail stage opens in both cases with r.getData() as its text.
                SQLFlowHistoryInfo sqlFlowHistoryInfo = new SQLFlowHistoryInfo();
                sqlFlowHistoryInfo.setUserId(finalUseridText);
                sqlFlowHistoryInfo.setServerPort(finalServerPortText);
                sqlFlowHistoryInfo.setServer(finalServerIpText);

                StageUtil.sqlFlowHistoryInfo = sqlFlowHistoryInfo;
                StageUtil.detailText = r.getData();
                // Restoring the buttons and switching the stage must happen on the FX thread.
                Platform.runLater(()->{
                    exportButton.setText("next");
                    exportButton.setDisable(false);
                    returnButton.setDisable(false);
                    loadConfigButton2.setDisable(false);
                    loadConfigButton3.setDisable(false);
                    // Detail's change is called right after the switch so it can read the
                    // StageUtil values set above.
                    myController.setStage("Detail","SqlFlow");
                    StageUtil.getStageByName("Detail").change("");
                });
            } catch (Exception e) {
                // A JSONException is reported as a hint to use https in the address, and any other
                // exception gets a generic connection message. On either path the Detail stage is
                // not opened.
                if (e instanceof JSONException) {
                    LOG.error("submit job to sqlflow failed, please input https with url.");
                    Platform.runLater(()->{
                        exportButton.setText("next");
                        exportButton.setDisable(false);
                        returnButton.setDisable(false);
                        loadConfigButton2.setDisable(false);
                        loadConfigButton3.setDisable(false);
                        LOG.error("connection to sqlflow failed.");
                        AlertUtil.failAlert("submit job to sqlflow failed, please input https with url.");
                    });
                } else {
                    LOG.error("submit job to sqlflow failed.", e);
                    Platform.runLater(()->{
                        exportButton.setText("next");
                        exportButton.setDisable(false);
                        returnButton.setDisable(false);
                        loadConfigButton2.setDisable(false);
                        loadConfigButton3.setDisable(false);
                        LOG.error("connection to sqlflow failed.");
                        AlertUtil.failAlert("connection to sqlflow failed.");
                    });
                }
            }
        });
    }


    /**
     * <p>Title: loadConfigOnclick2</p>
     * <p>Description: 导入配置按钮</p>
     * @param event
     */
    @FXML
    void loadConfigOnclick2(ActionEvent event) {
        // Fills the form from the "sqlflow" entry of DbConstant.sqlFlowInfos, and the token field
        // is cleared rather than loaded. A missing entry leaves dataSource null, so the first
        // setText call throws.
        SqlFlowDataSource dataSource = DbConstant.sqlFlowInfos.get("sqlflow");
        serverIp.setText(dataSource.getIp());
        serverPort.setText(dataSource.getPort());
        userid.setText(dataSource.getUserId());
        token.setText("");
    }

    @FXML
    void loadConfigOnclick3(ActionEvent event) throws URISyntaxException, IOException {
        // Opens a fixed web page in the system browser through java.awt.Desktop; failures surface
        // as the declared exceptions.
        LOG.info("jump to https://www.evriro.com/purchase-premium-account/?utm_source=grabit&utm_medium=button&utm_campaign=grabit-tool.");
        Desktop.getDesktop().browse(new URI("https://www.evriro.com/purchase-premium-account/?utm_source=grabit&utm_medium=button&utm_campaign=grabit-tool"));
    }


    /**
     * <p>Title: returnOnclick</p>
     * <p>Description:  返回按钮</p>
     * @param event
     */
    @FXML
    void returnOnclick(ActionEvent event) {
        // Goes back to the stage named by StageUtil.show, passing SqlFlow as the stage being left.
        myController.setStage(StageUtil.show, "SqlFlow");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        // The poller below loops for as long as the pool runs and holds one of its threads.
        myController = stageUtil;

        // 轮询历史记录标志，填充连接信息
        ExecutorUtil.POOL.execute(() -> {
            while (true) {
                try {
                    // Once a second, checks the flag. When it is set, copies server, port and user
                    // id from StageUtil.sqlFlowHistoryInfo into the form through
                    // StrUtil.dealNullStr and clears the token.
                    Thread.sleep(1000);
                    if (StageUtil.sqlFlowHistoryInfoflag) {
                        if (null != StageUtil.sqlFlowHistoryInfo) {
                            Platform.runLater(() -> {
                                serverIp.setText(StrUtil.dealNullStr( StageUtil.sqlFlowHistoryInfo.getServer()));
                                serverPort.setText(StrUtil.dealNullStr(StageUtil.sqlFlowHistoryInfo.getServerPort()));
                                userid.setText(StrUtil.dealNullStr(StageUtil.sqlFlowHistoryInfo.getUserId()));
                                token.setText("");
                            });
                        }
                        // The flag is lowered even when no history is stored, so each raise is
                        // handled once, including one with null info.
                        StageUtil.sqlFlowHistoryInfoflag = false;
                    }
                } catch (Exception e) {
                    // Exceptions are printed and the loop goes on; an interrupt during sleep is
                    // caught here too, so the task keeps running.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置提示文本
     */
    @Override
    public void change(String text) {
        // The zip hint is shown for the Connect and ConnectSnow stages and whenever
        // getMetadataInJSONFromDatabase is not "SqlFlow". The label is cleared only when it is
        // "SqlFlow" and the current stage is neither of those. getMetadataInJSONFromDatabase must
        // be non-null, or equals throws.
        if (StageUtil.getMetadataInJSONFromDatabase.equals("SqlFlow") || "Connect".equals(StageUtil.show) || "ConnectSnow".equals(StageUtil.show)) {
            if ("Connect".equals(StageUtil.show) || "ConnectSnow".equals(StageUtil.show)) {
                textt.setText("A zip file is created under " + text);
            } else {
                textt.setText("");
            }
        } else {
            textt.setText("A zip file is created under " + text);
        }
    }
}
