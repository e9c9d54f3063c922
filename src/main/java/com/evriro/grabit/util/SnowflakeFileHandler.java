/*
 * Calls FileUtil.unZip on a directory, then walks its tree and picks out files for which
 * FileUtil.sqlFileName returns an empty string. Each such file's opening text is parsed with the
 * Snowflake dialect of the SQL parser. When no statement is recognised, the file is cut into
 * pieces with LineageResultHandler.readSQL and toValid. Each piece is written next to the original
 * as a numbered ".sql" file, and the original is deleted. handler reports any failure as false,
 * and main runs it once on a fixed path.
 */
package com.evriro.grabit.util;

import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.ESqlStatementType;
import evriro.gsqlparser.TCustomSqlStatement;
import evriro.gsqlparser.TGSqlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SnowflakeFileHandler {


    public static void main(String[] args) {
        SnowflakeFileHandler snowflakeFileHandler = new SnowflakeFileHandler();
        // Runs the whole process once on a fixed local path and prints whether it finished without
        // an exception.
        boolean handler = snowflakeFileHandler.handler("/Users/jdoe/Documents/project/demo/grabit/data/job_20210906112019/metadata");
        System.out.println(handler);
    }



    /**
     * Returns false when FileUtil.unZip or the walk throws anything. The exception is printed
     * and not rethrown.
     */
    public boolean handler(String path){
        boolean flag = true;
        try {
            File dir = new File(path);
            FileUtil.unZip(path);
            splitUnrecognizedFiles(dir);

        }catch (Exception e){
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Recursive walk: each directory level gets its own LineageResultHandler and parser, which are
     * reused for every file at that level.
     */
    private void splitUnrecognizedFiles(File dir) throws Exception{

        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read, so such a path
        // is skipped silently rather than failing.
        if (null == files){
            return;
        }

        LineageResultHandler lineageResultHandler = new LineageResultHandler();
        TGSqlParser parser = new TGSqlParser(EDbVendor.dbvsnowflake);

        for (File file : files) {

            String absolutePath = file.getAbsolutePath();
            if (file.isDirectory()){
                splitUnrecognizedFiles(new File(absolutePath));
            }else {
                // Only files that FileUtil.sqlFileName maps to an empty string are examined; every
                // other file is left untouched.
                if ("".equals(FileUtil.sqlFileName(file))){
                    String sqltext = FileUtil.readFileContent(file);
                    // Only the opening 1000 characters decide recognition. For example, a
                    // 5000-character file is judged on characters 0 to 999 only, while readSQL
                    // below still reads the whole file.
                    if ( sqltext.length() > 1000){
                        sqltext = sqltext.substring(0,1000);
                    }
                    parser.sqltext = sqltext;
                    parser.getrawsqlstatements();
                    boolean recognized = false;
                    // One statement of any type other than invalid or unknown is enough to keep
                    // the file. An empty statement list leaves recognized false, so that file gets
                    // split.
                    for (TCustomSqlStatement it : parser.sqlstatements){
                        ESqlStatementType sqlstatementtype = it.sqlstatementtype;
                        if (  sqlstatementtype != ESqlStatementType.sstinvalid
                                && sqlstatementtype != ESqlStatementType.sstunknown ){
                            recognized=true;
                            break;
                        }
                    }
                    if (!recognized){
                        // Backtick and double quote are the quoting symbols handed to readSQL.
                        List<String> symbol = new ArrayList<>();
                        symbol.add("`");
                        symbol.add("\"");
                        List<String> sql = lineageResultHandler.readSQL(file,symbol);
                        lineageResultHandler.toValid(parser,sql);
                        // Cuts the file name off the absolute path and keeps the trailing
                        // separator. For example, /a/b/x.txt gives /a/b/.
                        String path = absolutePath.substring(0, absolutePath.length() - file.getName().length());
                        // A name without a dot is taken whole.
                        int index = file.getName().lastIndexOf(".");
                        String name = index < 0 ? file.getName() : file.getName().substring(0, index);
                        // Pieces are named after the original without its extension. For example,
                        // x.txt split into two gives x_sqlfile_0.sql and x_sqlfile_1.sql. If
                        // readSQL returns no pieces, nothing is written and the original is not
                        // deleted.
                        for (int i = 0 ; i < sql.size() ; i++){
                            lineageResultHandler.write(path + name + "_" + "sqlfile_"+i + ".sql",sql.get(i));
                            file.delete();
                        }

                    }

                }

            }
        }

    }

}
