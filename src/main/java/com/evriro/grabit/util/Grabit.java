/*
 * Command-line entry point that dispatches on flags when given more than one argument and
 * otherwise hands the arguments to Luncher. Flags are tested in a fixed order: -f or /f, /e,
 * /server, -e, then the three encrypt spellings, and the first match wins. The config-file and
 * /server modes build an Info and pass it to GrabitHandler.handler, where result code 200 means
 * success; /e and -e go through eDetect to LineageResultHandler. Many branches call System.exit,
 * and the closing log in finally is skipped whenever that happens.
 */
package com.evriro.grabit.util;

import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.controller.lunch.Luncher;
import com.evriro.grabit.model.Info;
import com.evriro.grabit.model.LocalDirHistoryInfo;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.model.SQLFlowHistoryInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Grabit {
    private static final Logger LOG = LogManager.getLogger(Grabit.class);

    /**
     * True only when symbol is in args and at least one argument follows its first occurrence, so
     * a flag given as the last argument counts as absent; a null list gives false.
     */
    private boolean isContain(List<String> args, String symbol){
        return !Objects.isNull(args) && args.contains(symbol)
                && args.size() > args.indexOf(symbol)+1;
    }

    public void run(String[] args ) {
        // One argument or none skips all flag parsing and goes to Luncher.
        if (args.length > 1) {
            try{


                LOG.info("================= Grabit: www.lineage-tool.example  v3.1.8 20220730 ==================");

                // The list is a view over args, so an indexOf position in the list is the same
                // position in the array.
                List<String> argList = Arrays.asList(args);
                if (isContain(argList, "/f") || isContain(argList, "-f")) {
                    try {
                        String argPath = "";
                        // /f is checked before -f, so if both are given the value after /f is
                        // used.
                        if(argList.contains("/f")){
                            argPath = args[argList.indexOf("/f") + 1];
                        }
                        else if(argList.contains("-f")){
                            argPath = args[argList.indexOf("-f") + 1];
                        }
                        File file = new File(argPath);
                        if (file.exists() && file.isFile()) {
                            String fileContent = FileUtil.readFileContent(file);

                            // The file must hold a JSON object matching Info; a parse error lands
                            // in the catch below and exits with status 1.
                            Info info = JSONObject.toJavaObject(JSONObject.parseObject(fileContent),
                                    Info.class);

                            //判断info是否存在
                            if (null != info) {
                                GrabitHandler grabitHandler = new GrabitHandler();
                                Result<String> result = grabitHandler.handler(info);
                                if (result.getCode() != 200) {
                                    LOG.error(result.getMsg());
                                } else {
                                    LOG.info("grabit executed successfully.");
                                    // Status 0 is used only here, after a successful config-file
                                    // run.
                                    System.exit(0);
                                }
                            } else {
                                LOG.error("grabit config file path is not a valid file.");
                                System.exit(1);
                            }
                        } else {
                            LOG.error(file + " is not a valid file.");
                        }
                         // The -f mode ends the process here, with status 1, when it did not succeed.
                         System.exit(1);
                    } catch (Exception e) {
                        LOG.error("grabit config file path is not a valid file.", e);
                        System.exit(1);
                    }
                }

                else if(isContain(argList, "/e")){
                    // The value after /e may be --csv or a JSON file path; eDetect reads any
                    // further flags from the full list.
                    String arg1= args[argList.indexOf("/e")+1];

                    eDetect(argList, args, arg1);
                }

                else if(isContain(argList, "/server")){

                    // Without /affect the run is a regular job or, when /del has a value, a
                    // deletion; with /affect it is an affect job.
                    if(!argList.contains("/affect")) {

                        // Only /server is checked with isContain; /serverPort, /dir, /simple and
                        // /jobName are read by position with plain indexOf.
                        String server = args[argList.indexOf("/server") + 1];
                        String serverPort = args[argList.indexOf("/serverPort") + 1];
                        // /up is optional; when given it must be an integer, because
                        // Integer.valueOf below throws otherwise and the outer catch exits with
                        // status 1.
                        String up = isContain(argList, "/up") ? args[argList.indexOf("/up") + 1] : "";

                        GrabitHandler grabitHandler = new GrabitHandler();

                        if (isContain(argList, "/del")) {
                            String del = args[argList.indexOf("/del") + 1];
                            // The deletion path stops here and builds no Info.
                            grabitHandler.del(server, serverPort, del);

                        } else {
                            String directoryPath = args[argList.indexOf("/dir") + 1];
                            String simple = args[argList.indexOf("/simple") + 1];
                            Info info = new Info();
                            if (StringUtils.isNotEmpty(up)) {
                                info.setUpload(Integer.valueOf(up));
                            }

                            SQLFlowHistoryInfo SQLFlowServer = new SQLFlowHistoryInfo();
                            SQLFlowServer.setServer(server);
                            SQLFlowServer.setServerPort(serverPort);
                            // Both server modes send this same fixed user id.
                            SQLFlowServer.setUserId("demo|0123456789");
                            info.setSQLFlowServer(SQLFlowServer);

                            LocalDirHistoryInfo sqlInDirectory = new LocalDirHistoryInfo();
                            sqlInDirectory.setDirectoryPath(directoryPath);
                            // RedshiftLog defaults to 1 and becomes 0 only when the /simple value
                            // is exactly "1".
                            sqlInDirectory.setRedshiftLog(1);

                            // Optional; when present its value is stored as the CSV metadata path.
                            if(argList.contains("/csvPath")){
                                String csvPath = args[argList.indexOf("/csvPath") + 1];
                                sqlInDirectory.setCsvMetadataPath(csvPath);
                            }

                            if (StringUtils.isNotEmpty(simple) && "1".equals(simple)) {
                                sqlInDirectory.setRedshiftLog(0);
                            }

                            info.setSQLInDirectory(sqlInDirectory);


                            // Both server modes fix the database type to redshift and read SQL
                            // from the directory; only the job type differs.
                            info.setDatabaseType("redshift");
                            info.setSQLScriptSource("directory");
                            info.setJobType("regular");

                            String jobName = args[argList.indexOf("/jobName") + 1];
                            info.setTaskName(jobName);
                            // Only the regular mode sets this flag; the affect branch leaves it
                            // unset.
                            info.setJobNameToId(1);

                            Result<String> result = grabitHandler.handler(info);
                            if (result.getCode() != 200) {
                                LOG.error(result.getMsg());
                                System.exit(1);
                            } else {
                                LOG.info("grabit regular executed successfully.");
                            }
                        }
                    }
                    else{

                        String server = args[argList.indexOf("/server") + 1];
                        String serverPort = args[argList.indexOf("/serverPort") + 1];

                        GrabitHandler grabitHandler = new GrabitHandler();

                        String directoryPath = args[argList.indexOf("/dir") + 1];
                        Info info = new Info();

                        // /columnLevel is a bare switch and takes no value.
                        if(argList.contains("/columnLevel")){
                            info.setColumnLevel(true);
                        }

                        SQLFlowHistoryInfo SQLFlowServer = new SQLFlowHistoryInfo();
                        SQLFlowServer.setServer(server);
                        SQLFlowServer.setServerPort(serverPort);
                        SQLFlowServer.setUserId("demo|0123456789");
                        info.setSQLFlowServer(SQLFlowServer);

                        LocalDirHistoryInfo sqlInDirectory = new LocalDirHistoryInfo();
                        sqlInDirectory.setDirectoryPath(directoryPath);
                        info.setSQLInDirectory(sqlInDirectory);


                        info.setDatabaseType("redshift");
                        info.setSQLScriptSource("directory");
                        info.setJobType("affect");

                        String jobName = args[argList.indexOf("/jobName") + 1];
                        info.setTaskName(jobName);

                        Result<String> result = grabitHandler.handler(info);
                        if (result.getCode() != 200) {
                            LOG.error(result.getMsg());
                            System.exit(1);
                        } else {
                            LOG.info("grabit affect executed successfully.");
                        }
                    }
                }
                else if(isContain(argList, "-e")){
                    // Same handling as /e, reached only when none of the earlier flags matched.
                    String arg1= args[argList.indexOf("-e")+1];

                    eDetect(argList, args, arg1);

                }
                else if(isContain(argList, "-encrypt")){
                    String arg1=args[argList.indexOf("-encrypt")+1];
                    // Each encrypt spelling logs the value from EncryptUtil.generate and then
                    // exits with status 1.
                    LOG.info("the encrypted password: "+EncryptUtil.generate(arg1));
                    System.exit(1);
                }

                else if(isContain(argList, "--encrypt")){
                    String arg1= args[argList.indexOf("--encrypt")+1];
                    LOG.info("the encrypted password: "+EncryptUtil.generate(arg1));
                    System.exit(1);
                }
                else if(isContain(argList, "/encrypt")){
                    String arg1 = args[argList.indexOf("/encrypt") + 1];
                    LOG.info("the encrypted password: " + EncryptUtil.generate(arg1));
                    System.exit(1);
                }

                else {
                    LOG.error("Please set the grabit config parameter. eg: -f path.txt or -e path_to_json_file [target_dir]");
                    System.exit(1);
                }

            } catch (Exception e) {
                // Any exception from a mode, including non-numeric /up input or a flag whose value
                // is missing, is printed and ends the process with status 1.
                e.printStackTrace();
                System.exit(1);
            } finally {
                LOG.info("=================  stop cmd grabit ==================");
            }
        } else{
            new Luncher().run(args);
        }
    }

    /**
     * Handles the /e and -e modes, where arg1 is the token after the flag. When arg1 is "--csv" it
     * exports source code from a CSV file. Otherwise, if "--generic" is followed by another
     * argument anywhere in the list, it reads SQL from a directory; failing both, arg1 is taken as
     * a JSON file path. The CSV branch returns to run, while the other two end with System.exit(1)
     * after their work.
     */
    private void eDetect(List<String> argList, String[] args, String arg1) {
        if("--csv".equals(arg1)){

            String csvPath = args[argList.indexOf("--csv")+1];
            // --csvFormat is read with contains and stays null when absent; the enclose and escape
            // characters below likewise stay null unless given with a value.
            String csvFormat = null;

            if(argList.contains("--csvFormat")){
                csvFormat = args[argList.indexOf("--csvFormat")+1];
            }

            File csvFile = new File(csvPath);
            if (!csvFile.exists() || !csvFile.isFile()) {
                LOG.error("the csv file does not exist.");
                System.exit(1);
            }

            // split takes a regular expression, so the dot is escaped. For
            // "orders.csv" the default target directory becomes "orders".
            String dir = csvFile.getName().split("\\.csv")[0];
            // --targetDir, when followed by a value, replaces the name derived from the file.
            if(isContain(argList,"--targetDir")){
                dir = args[argList.indexOf("--targetDir")+1];
            }
            String objectCodeEncloseChar = null;
            String objectCodeEscapeChar = null;
            if(isContain(argList,"--objectCodeEncloseChar")){
                objectCodeEncloseChar = args[argList.indexOf("--objectCodeEncloseChar")+1];
            }
            if(isContain(argList,"--objectCodeEscapeChar")){
                objectCodeEscapeChar = args[argList.indexOf("--objectCodeEscapeChar")+1];
            }

            LOG.info("start export sourceCode from csv file.");
            new LineageResultHandler().csvDataResolver(csvFile, dir, csvFormat, objectCodeEncloseChar, objectCodeEscapeChar);
            LOG.info("export sourceCode from csv file successful.");

        }

        else {

            if(isContain(argList, "--generic")) {

                // Positional: the argument right after -t is the database type and the one after
                // that is the SQL directory.
                String db = args[argList.indexOf("-t") + 1];
                String file = args[argList.indexOf("-t") + 2];
                File dir = new File(file);
                if (!dir.exists()) {
                    LOG.error("the directory does not exist.");
                    System.exit(1);
                }

                LOG.info("start export SQL from the directory.");
                // Only the backtick is passed as the symbol list to dirDataResolver.
                ArrayList<String> symbol = new ArrayList<>();
                symbol.add("`");
                new LineageResultHandler().dirDataResolver(dir, db, symbol);
                LOG.info("export SQL from the directory successful.");
            }
            else{
                File jsonFile = new File(arg1);
                if (!jsonFile.exists() || !jsonFile.isFile()) {
                    LOG.error("the json file does not exist.");
                    System.exit(1);
                }

                // As in the CSV case, "lineage.json" gives the default target directory "lineage".
                String dir = jsonFile.getName().split("\\.json")[0];
                if(isContain(argList,"--targetDir")){
                    dir = args[argList.indexOf("--targetDir")+1];
                }
                LOG.info("start export sourceCode from json file.");
                new LineageResultHandler().jsonDataResolver(jsonFile, dir);
                LOG.info("export sourceCode from json file successful.");

            }
            // Reached after either the generic or the JSON export, so both end the process with
            // status 1.
            System.exit(1);
        }
    }
}
