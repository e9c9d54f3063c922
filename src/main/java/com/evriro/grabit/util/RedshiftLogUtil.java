/*
 * Turns Redshift-style query log files into SQL script files, and offers two checks over the
 * results. extractSQL reads a log line by line and treats each line holding "LOG:" with a "["
 * before it as the start of a statement. It builds a "-- time=..." header from that prefix,
 * gathers the lines that follow, and hands each finished statement to the private collect. That
 * method adds missing semicolons, splits multi-line text with the Redshift parser, and calls the
 * public collect to repeat the header before every statement. The results go to a "_sql.sql" file
 * beside the input, and the input is then deleted.
 */
package com.evriro.grabit.util;

import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.TGSqlParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RedshiftLogUtil {
    private static final Logger LOG = LogManager.getLogger(RedshiftLogUtil.class);

    /**
     * Walks every file under the given path and prints the paths of files that still hold raw log
     * text ("LOG:", "fetch ", a "UTC [ db=" prefix), marked with 11111.
     */
    public static void checkExtractedFiles(String fileName) {
        List<File>  list = new ArrayList<>();
        FileUtil.getAllFiles(new File(fileName), list);

        for (File file : list) {
            String fileContent = FileUtil.readFileContentByLine(file);

            if ( fileContent.contains("LOG:") || fileContent.contains("fetch ") ||  fileContent.contains("UTC [ db=") ) {
                System.out.println("11111...."+ file.getPath());
            }

            System.out.println("---------------------------------------------------------------------------------------------------");

            // Splits on the fixed header prefix; a segment of exactly two lines whose second line
            // is blank is a header with no statement after it, and its file is printed with the
            // 22222 mark.
            String[] split = fileContent.split("-- time=2022");
            for (String str : split) {
                String[] split1 = str.split("\n");
                if ( split1.length ==2 && split1[1].trim().equals(""))
                System.out.println("22222...."+ file.getPath());
            }
        }

    }

    /**
     * Parses each file under the path with a fresh Redshift parser and prints the file path
     * followed by the parser's error message, which is printed even when parsing succeeds.
     */
    public static void printParseErrors(String fileName) {
        List<File>  list = new ArrayList<>();
        FileUtil.getAllFiles(new File(fileName), list);

        for (File file : list) {
            TGSqlParser sqlparser = new TGSqlParser(EDbVendor.dbvredshift);
            sqlparser.sqlfilename = file.getPath();
            sqlparser.parse();
            System.out.println();
            System.out.println("-------------------------------------------------------------------------------------");
            System.out.println(file.getPath());
            System.out.println(sqlparser.getErrormessage());

        }


    }
    /**
     * Runs extraction on one fixed path; extractSQL deletes the file it reads once the output is
     * written.
     */
    public static void main(String[] args) throws IOException {
        extractSQL(new File("d:\\yy\\log"));
    }

    /**
     * 该方法用于抽取日志信息中的sql
     *
     * @param file
     * @return
     * @throws IOException
     */
    public static String extractSQL(File file) throws IOException {
        //读文件
        BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
        StringBuilder sql = new StringBuilder();
        StringBuilder sqls = new StringBuilder();
        String temp;
        //判断是否是sql
        boolean flag = false;
        String logStr = "";
        // Only a name with exactly seven "_"-separated parts supplies the instance:
        // "a_b_c_inst_e_f_g.log" gives "inst"; any other name keeps "default_server".
        String[] splitArr = file.getName().split("_");
        String dbInstance = "default_server";

        if (splitArr.length == 7) {
            dbInstance = splitArr[3];
        }

        while ((temp = reader.readLine()) != null) {
            String line = temp;
            //包含LOG:的行表示新语句开始，上一个sql语句结束
            if (line.contains("LOG:") && StringUtils.substringBefore(line, "LOG:").contains("[")) {
                //把上一条语句赋值给sqls
                if (flag) {
                    // While flag is set, the buffer always holds the "gu@du" marker appended
                    // below, so index 1 is the statement text after the header.
                    String sqlStr = sql.toString().split("gu@du")[1].trim();
                    if( !"".equals(sqlStr) && !sqlStr.startsWith("fetch")){
                        int length = sqlStr.split("\n").length;//判断该语句是不是单行

                        if (length==1){
                            if (!"\n".equals(sqlStr) && !sqlStr.startsWith("--") ){
                            sql = new StringBuilder(sql.toString().replace("gu@du ", ""));
                                collect(sql.toString(), sqls, logStr);
                            }

                        }else {

                            if (!(sqlStr.startsWith("/*") && sqlStr.endsWith("*/"))){
                                sql = new StringBuilder(sql.toString().replace("gu@du ", ""));
                                collect(sql.toString(), sqls, logStr);
                            }

                        }

                    }
                    // Clears the buffer and flag whether or not the previous statement was kept,
                    // so a skipped statement never leaks into the next one.
                    sql = new StringBuilder();
                    flag = false;
                }

                //sql切分的特征点
                String[] logs = line.split("LOG:");
                // A LOG: line whose text starts with "fetch" opens no statement, so flag stays
                // false and its continuation lines are ignored too.
                if(logs.length > 1){

                    if(!logs[1].trim().startsWith("fetch")){

                        // The prefix contains "[" (see above), so logStrs[1] exists. Example: "'<ts> UTC
                        // [ db=dev user=u pid=7 ]' " gives the header "-- time=<ts> UTC,
                        // db-instance=default_server, db=dev, user=u, pid=7".
                        String log = logs[0].replaceAll("'", "").replaceAll("]", "");
                        String[] logStrs = log.split("\\[");

                        String startLine = StringUtils.substringAfter(line, "LOG:");
                        if (StringUtils.isEmpty(startLine)) {
                            startLine = "";
                        }
                        sql.append("-- time=").append(logStrs[0].trim()).append(", ")
                                .append("db-instance=").append(dbInstance).append(", ")
                                .append(logStrs[1].trim().replaceAll(" ", ", ")).append("\n");

                                // logStr keeps only the header, ending in "\n"; both collect
                                // methods use it to find and repeat the header, so it must be set
                                // before the marker is appended.
                                logStr = sql.toString();
                        sql.append("gu@du ").append(startLine).append(" ").append("\n");

                        flag = true;
                    }

                }

            } else {
                //前面判断过flag为真，代表是sql语句的行
                String trim = line.trim();
                // Continuation lines count only while a statement is open; blank lines and lines
                // starting with "fetch" are dropped. Each kept line gets a trailing space, which
                // the public collect later strips before semicolons.
                if (flag && !trim.startsWith("fetch") && !"".equals(trim) && !"\n".equals(trim)) {
                    sql.append(line).append(" ").append("\n");
                }
            }
        }
        reader.close();

        // The file's last statement has no following LOG: line to close it, so it is flushed here
        // with the same filters as inside the loop.
        if (sql.toString().split("gu@du").length > 1){
            //加入最后一条语句
            String sqlStr = sql.toString().split("gu@du")[1].trim();
            if( flag && !"".equals(sqlStr) && !"\n".equals(sqlStr) && !sqlStr.startsWith("fetch")){
                int length = sqlStr.split("\n").length;//判断该语句是不是单行
                if (length==1){
                    if(!sqlStr.startsWith("--") ){
                        sql = new StringBuilder(sql.toString().replace("gu@du ", ""));
                        collect(sql.toString(), sqls, logStr);
                    }

                }else {
                    if (!(sqlStr.startsWith("/*") && sqlStr.endsWith("*/"))){
                        sql = new StringBuilder(sql.toString().replace("gu@du ", ""));
                        collect(sql.toString(), sqls, logStr);
                    }

                }

            }
        }




        String fileName = file.getName();
        String resultFilePath;
        if (fileName.contains(".")){
            // The output sits beside the input with the last extension replaced: "x.tar.log"
            // becomes "x.tar_sql.sql".
            resultFilePath = file.getPath().substring(0, file.getPath().length() - fileName.length()) + fileName.substring(0, fileName.lastIndexOf(".")) + "_sql.sql";
        }else {
            resultFilePath = file.getPath() + "_sql.sql";
        }
        // FileWriter truncates any existing output file of the same name.
        BufferedWriter writer = new BufferedWriter(new FileWriter(resultFilePath, StandardCharsets.UTF_8));
        writer.write(sqls.toString());
        writer.flush();
        writer.close();

        String sqlStr = sqls.toString();
        boolean mark = false; //标记提取出来的生成文件sql
        if (StringUtils.isNotEmpty(sqlStr)){
            // Each header starts one segment. A segment that splits into more than two pieces on
            // ";\n" still has several statements under a single header, so it is logged and the
            // output file is reported afterwards.
            String[] split = sqlStr.split("-- time=");
            if (split.length > 0){
                for (String s : split){
                    if (!"".equals(s)) {
                        String[] split1 = s.split(";\n");
                        if (split1.length >2) {
                            LOG.error("error sql: " + s);
                            mark = true;
                        }
                    }
                }
            }
        }

        if (mark){
            LOG.error("error sql file: " + resultFilePath);
        }
        // The input log is deleted even when errors were logged above, so the returned output file
        // is the only remaining copy.
        FileUtil.delFile(file);

        return resultFilePath;
    }

    /**
     * Takes one header-plus-statement block, makes sure it ends with a semicolon, and appends it
     * to sqls with one header per statement. Line counts include the header, so a length of 2
     * means a single SQL line.
     */
    private static void collect(String sqlStr, StringBuilder sqls, String logStr) {

        String[] sqlStrs = sqlStr.split("\n");

        String endSql =  sqlStrs[sqlStrs.length-1];
        String endTrim = endSql.trim();
        // Counts single quotes on the last line; an odd count on a two-line block containing "xpx"
        // (any case) makes the block be skipped entirely.
        int num = 0;
        for (char c : endTrim.toCharArray()) {
            if (c == '\''){
                num++;
            }
        }
        //过滤出最后一行单引号个数为奇数的两行sql
        if (sqlStrs.length == 2 && num%2 !=0 && sqlStr.toLowerCase().contains("xpx")){
            return;
        }

        // A last line that is only a comment cannot take a semicolon, so the semicolon goes on a
        // new line of its own.
        if(endTrim.startsWith("--")){
            sqlStr = sqlStr + "\n;\n";
        }else {

            // If the last line has a trailing "--" comment, the code before it is checked. When
            // that code ends in neither ";" nor a double quote, a lone ";" line is added, unless
            // the previous line already ends with ";".
            String[] vars = endSql.split("--");

            if(vars.length > 1){
                //判断最后一行是否有分号，没有则加上
                String beforeComment = vars[0];
                String trim = beforeComment.trim();
                if(!(trim.endsWith("\"") || trim.endsWith(";"))){

                    if (sqlStrs.length > 1){
                        //判断sql中的倒数第二个是否有分号
                        if(!sqlStrs[sqlStrs.length-2].trim().endsWith(";")){
                            sqlStr = sqlStr + "\n;\n";
                        }
                    }else {
                        sqlStr = sqlStr + "\n;\n";
                    }

                }

            }else {
                // With no comment on the last line, text such as "H\nselect 1" becomes "H\nselect
                // 1;".
                if (!sqlStr.trim().endsWith(";")){
                    sqlStr = sqlStr.trim() + ";";
                }
            }
        }

        // Blocks with two or more SQL lines are split into raw statements by the parser. Each
        // statement is written after its preceding comment and followed by a blank line.
        if (sqlStrs.length>2){
            TGSqlParser sqlparser = new TGSqlParser(EDbVendor.dbvredshift);
            sqlparser.sqltext = sqlStr;
            try {
                //分离多语句
                sqlparser.getrawsqlstatements();
                StringBuilder builder = new StringBuilder();
                String sqlComment;
                if (sqlparser.getSqlstatements() != null && sqlparser.getSqlstatements().size() > 0) {
                    for (int i = 0; i < sqlparser.getSqlstatements().size(); i++) {
                        sqlComment = sqlparser.getSqlstatements().get(i).getCommentBeforeNode();
                        if (sqlComment != null) {
                            sqlComment = sqlComment.trim() + "\n";
                        } else {
                            sqlComment = "";
                        }
                        builder.append(sqlComment).append(sqlparser.getSqlstatements().get(i).toString()+ "\n\n") ;
                    }
                }
                if (sqls.length() > 0){
                    sqls.append("\n");
                }

                // If the header was not kept as a statement comment, the first line of the block
                // (the header) is put back in front.
                if(!builder.toString().contains(" UTC, ")){
                    builder = new StringBuilder().append(sqlStrs[0]).append("\n").append(builder.toString());
                }
                // Trailing whitespace is removed so the header split in the public collect sees
                // the statement's final ";" without trailing spaces.
                String str = builder.toString().replaceAll("(?s)\\s+$", "");
                str = collect(str, logStr);
                sqls.append(str+"\n");
            } catch (Exception e) {
                // On a parser exception the stack trace is printed and nothing from this block is
                // appended to sqls.
                e.printStackTrace();
            }finally {
                sqlparser = null;
            }
        }else {
            if (sqls.length() > 0){
                sqls.append("\n");
            }

            String str = sqlStr.replaceAll("(?s)\\s+$", "");

            str = collect(str, logStr);

            sqls.append(str+"\n");
        }
    }

    /**
     * Repeats the header logStr before each statement found after the header in str. If str has no
     * header, or nothing follows it, str is returned unchanged.
     */
    public static String collect(String str, String logStr) {
        // The header with its newline removed is used as the split pattern, and only the text
        // after its first occurrence is processed.
        String[] vs = str.split(logStr.replace("\n", ""));
        if(vs.length > 1){
            String trim = vs[1].trim();
            // Turns ";" followed by 1 to 10 spaces and a newline into ";\n", so the split below
            // also finds statement ends that have trailing spaces.
            String s = trim.replaceAll("; \n", ";\n").replaceAll("; {2}\n", ";\n").replaceAll("; {3}\n", ";\n").replaceAll("; {4}\n", ";\n").replaceAll("; {5}\n", ";\n")
                    .replaceAll("; {6}\n", ";\n").replaceAll("; {7}\n", ";\n").replaceAll("; {8}\n", ";\n").replaceAll("; {9}\n", ";\n").replaceAll("; {10}\n", ";\n");
            // Example: with header H and body "select 1;\nselect 2;", the pieces are "select 1"
            // and "select 2;". The result is "H" + "select 1; \n\n" + "H" + "select 2;\n\n"; H
            // already ends with a newline.
            String[] split = s.split(";\\n");
            if(split.length > 1){
                int index = 0;
                StringBuilder strBuilder = new StringBuilder(str);
                for(String v: split){
                    if(index == 0){
                        v = logStr + v.trim();
                        strBuilder = new StringBuilder(v+"; \n\n");
                        index++;
                    }else {
                        v = logStr + v.trim();
                        if (v.endsWith(";")){
                            strBuilder.append(v).append("\n\n");
                        }else {
                            strBuilder.append(v).append(";").append("\n\n");
                        }
                    }
                }

                str = strBuilder.toString();
            }
        }
        return str;
    }
}
