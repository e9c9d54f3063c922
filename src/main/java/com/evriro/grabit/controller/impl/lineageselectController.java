/*
 * Offers three exports of a submitted SQLFlow job's lineage, as JSON, CSV or a diagram, each run
 * through GrabitHandler.toSqlFlowExportResult on a pool thread. Each export reads server and port
 * from StageUtil.sqlFlowHistoryInfo and the token, job id and user id from StageUtil, so a
 * successful submit on the SqlFlow stage must come first. A handler disables the buttons, runs the
 * export, and then restores them on the FX thread via Platform.runLater. A successful JSON export
 * moves on to the neo4j stage with the downloaded path, while CSV and diagram success show the
 * path in an alert.
 */
package com.evriro.grabit.controller.impl;

import com.evriro.grabit.controller.ControllerStage;
import com.evriro.grabit.model.LineageReturnFormat;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.sqlflow.SqlFlowUtil;
import com.evriro.grabit.sqlflow.req.ExportLineageReq;
import com.evriro.grabit.util.AlertUtil;
import com.evriro.grabit.util.ExecutorUtil;
import com.evriro.grabit.util.GrabitHandler;
import com.evriro.grabit.util.StageUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class lineageselectController implements ControllerStage, Initializable {

    private static final Logger LOG = LogManager.getLogger(lineageselectController.class);

    /**
     * Set by setStageController; used to switch to neo4j and back to Detail.
     */
    private StageUtil myController;

    /**
     * Field names do not match their roles. As the restored captions show, githubButton exports
     * JSON, bitbucketButton1 exports CSV and bitbucketButton exports the diagram.
     */
    @FXML
    private Button bitbucketButton;

    @FXML
    private Button githubButton;

    @FXML
    private Button bitbucketButton1;

    @FXML
    private Button returnButton;

    @FXML
    void githubOnclick(ActionEvent event) {
        // The caption is replaced while running and set back to its fixed text on both the result
        // path and the exception path.
        this.githubButton.setText("processing...");
        this.githubButton.setDisable(true);
        this.bitbucketButton1.setDisable(true);
        this.bitbucketButton.setDisable(true);
        this.bitbucketButton.setDisable(true);
        this.returnButton.setDisable(true);

        ExecutorUtil.POOL.execute(()-> {
            try {
                // If StageUtil.sqlFlowHistoryInfo is null this throws and falls into the catch,
                // which shows the failure alert; the other two handlers behave the same way.
                String serverIpText =  StageUtil.sqlFlowHistoryInfo.getServer();
                String serverPortText =  StageUtil.sqlFlowHistoryInfo.getServerPort();
                final GrabitHandler grabitHandler = new GrabitHandler();
                // Mode 1 with the json format; on success the result's data is the downloaded file
                // path.
                final Result<String> r = grabitHandler.toSqlFlowExportResult(serverIpText, serverPortText
                        , 1, StageUtil.token, StageUtil.jobId
                        , StageUtil.userId, LineageReturnFormat.json.name(), null);

                Platform.runLater(()->{
                    githubButton.setText("Data Lineage In The JSON");
                    githubButton.setDisable(false);
                    bitbucketButton1.setDisable(false);
                    bitbucketButton.setDisable(false);
                    bitbucketButton.setDisable(false);
                    returnButton.setDisable(false);
                    // The check sits inside runLater so that the alert or the stage switch happens
                    // on the FX thread.
                    if (!r.success()) {
                        LOG.error("export json result failed");
                        AlertUtil.failAlert("export failed.");
                    } else {
                        LOG.info("export json result successful,downloaded file path is " + r.getData());
                        // neo4j gets the path through change before it is shown, so its text is in
                        // place when it appears.
                        StageUtil.getStageByName("neo4j").change(r.getData());
                        myController.setStage("neo4j","lineageselect");
                    }
                });
            } catch (Exception e) {
                // Exceptions from the handler or from reading the session fields end up here; a
                // failed Result takes the branch above instead.
                LOG.error("export json result failed", e);
                Platform.runLater(()->{
                    githubButton.setText("Data Lineage In The JSON");
                    githubButton.setDisable(false);
                    bitbucketButton1.setDisable(false);
                    bitbucketButton.setDisable(false);
                    returnButton.setDisable(false);
                    AlertUtil.failAlert("export failed.");
                });
            }
        });
    }

    @FXML
    void bitbucketOnclick(ActionEvent event) {

        // Same flow as the JSON export, but the result is reported in an alert rather than by a
        // stage switch.
        this.bitbucketButton.setText("processing...");
        this.bitbucketButton.setDisable(true);
        this.bitbucketButton1.setDisable(true);
        this.githubButton.setDisable(true);
        this.bitbucketButton.setDisable(true);
        this.returnButton.setDisable(true);
         ExecutorUtil.POOL.execute(()-> {
            try {
                String serverIpText =  StageUtil.sqlFlowHistoryInfo.getServer();
                String serverPortText =  StageUtil.sqlFlowHistoryInfo.getServerPort();
                final GrabitHandler grabitHandler = new GrabitHandler();
                // Mode 3 is paired with the graphml format, the diagram. On success, only the
                // downloaded path is shown.
                final Result<String> r = grabitHandler.toSqlFlowExportResult(serverIpText, serverPortText
                        , 3, StageUtil.token, StageUtil.jobId
                        , StageUtil.userId, LineageReturnFormat.graphml.name(), null);
                // The diagram caption is restored before the result is reported.
                Platform.runLater(()->{
                    bitbucketButton.setText("Data Lineage In The Diagram");
                    bitbucketButton.setDisable(false);
                    bitbucketButton1.setDisable(false);
                    githubButton.setDisable(false);
                    returnButton.setDisable(false);
                    if (!r.success()) {
                        LOG.error("export diagram result failed");
                        AlertUtil.failAlert("export diagram failed.");
                    } else {
                        LOG.info("export diagram result successful,downloaded file path is " + r.getData());
                        AlertUtil.successAlert("export successful! downloaded file path is : " + r.getData());
                    }
                });

            } catch (Exception e) {
                // Thrown errors get the same alert text as a failed Result, so only the log holds
                // the stack trace.
                LOG.error("export diagram result failed", e);
                Platform.runLater(()->{
                    bitbucketButton.setText("Data Lineage In The Diagram");
                    bitbucketButton.setDisable(false);
                    bitbucketButton1.setDisable(false);
                    githubButton.setDisable(false);
                    returnButton.setDisable(false);
                    AlertUtil.failAlert("export diagram failed.");
                });
            }
        });
    }

    private String push(String url, String path) throws IOException {
        ExportLineageReq request = new ExportLineageReq();
        request.setToken(StageUtil.token);
        request.setJobId(StageUtil.jobId);

        request.setTableToTable(false);
        request.setUserId(StageUtil.userId);
        request.setUrl(url);
        request.setDownloadFilePath(path);
        LOG.info("start export result from sqlflow.");
        return SqlFlowUtil.exportLineage(request);
    }

    @FXML
    void returnOnclick(ActionEvent event) {
        // Goes back to Detail, passing lineageselect as the stage being left.
        myController.setStage("Detail","lineageselect");
    }

    @FXML
    void bitbucketOnclick2(ActionEvent event) {
        // CSV export, with the same button handling as the other two handlers; this button shows
        // the progress text.
        this.bitbucketButton1.setText("processing...");
        this.bitbucketButton1.setDisable(true);
        this.bitbucketButton.setDisable(true);
        this.githubButton.setDisable(true);
        this.returnButton.setDisable(true);

        ExecutorUtil.POOL.execute(()-> {
            try {
                String serverIpText =  StageUtil.sqlFlowHistoryInfo.getServer();
                String serverPortText =  StageUtil.sqlFlowHistoryInfo.getServerPort();
                final GrabitHandler grabitHandler = new GrabitHandler();
                // Mode 2 is paired with the csv format.
                final Result<String> r = grabitHandler.toSqlFlowExportResult(serverIpText, serverPortText
                        , 2, StageUtil.token, StageUtil.jobId
                        , StageUtil.userId, LineageReturnFormat.csv.name(), null);
                // On success the CSV path appears in an alert and the stage does not change.
                Platform.runLater(()->{
                    bitbucketButton1.setText("Data Lineage In The CSV");
                    bitbucketButton1.setDisable(false);
                    bitbucketButton.setDisable(false);
                    githubButton.setDisable(false);
                    returnButton.setDisable(false);
                    if (!r.success()) {
                        LOG.error("export csv result failed");
                        AlertUtil.failAlert("export csv failed.");
                    } else {
                        LOG.info("export csv result successful,downloaded file path is " + r.getData());
                        AlertUtil.successAlert("export successful! downloaded file path is : " + r.getData());
                    }
                });
            } catch (Exception e) {
                // Thrown errors are logged with their stack trace and reported with the same text
                // as a failed Result.
                LOG.error("export csv result failed", e);
                Platform.runLater(()->{
                    bitbucketButton1.setText("Data Lineage In The CSV");
                    bitbucketButton1.setDisable(false);
                    bitbucketButton.setDisable(false);
                    githubButton.setDisable(false);
                    returnButton.setDisable(false);
                    AlertUtil.failAlert("export csv failed.");
                });
            }
        });
    }

    /**
     * Nothing is set up at load; all work starts from button events.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    @Override
    public void setStageController(StageUtil stageUtil) {
        myController = stageUtil;
    }

    /**
     * Does nothing: calls to change from other stages leave this screen as it is.
     */
    @Override
    public void change(String text) {

    }
}
