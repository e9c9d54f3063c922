/*
 * Exports SQL text to .sql files from three kinds of input: a metadata JSON whose queries array
 * carries sourceCode, a CSV whose columns are picked by a digit string, and a directory tree whose
 * files hold SQL inside quote-like symbols. The JSON and CSV paths both end in writeObject, which
 * builds dir/database/schema/name.sql and skips entries with no name or no source. The directory
 * path runs readSQL to cut out quoted text and split it on semicolons, drops statements the parser
 * rejects, then writes each remaining statement next to its source file. Every input is read as
 * UTF-8 through read.
 */
package com.evriro.grabit.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.constant.DbTypeConstant;

import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.TGSqlParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LineageResultHandler {
    private static final Logger LOG = LogManager.getLogger(LineageResultHandler.class);

    /**
     * 元数据json中每个query的sourceCode 写到 dir/database/schema/name.sql
     */
    public void jsonDataResolver(File jsonFile, String dir) {
        // One try covers the whole loop, so a parse error or a failed write ends the export with
        // one logged error, and queries after the failing one are not written.
        try {
            JSONObject object = JSONObject.parseObject(read(jsonFile));
            JSONArray queries = object.getJSONArray("queries");
            if (null == queries) {
                LOG.error("no queries in the json file.");
                return;
            }
            for (Object q : queries) {
                // A queries element that is not a JSON object throws here and stops the loop
                // through the catch below.
                JSONObject query = (JSONObject) q;
                writeObject(dir, query.getString("database"), query.getString("schema"),
                        query.getString("name"), query.getString("sourceCode"));
            }
        } catch (Exception e) {
            LOG.error("export sourceCode from json file failed.", e);
        }
    }

    /**
     * csv 每行按 csvFormat 取 database, schema, object name, object code，第一行为表头
     */
    public void csvDataResolver(File csvFile, String dir, String csvFormat, String encloseChar, String escapeChar) {
        // A blank format means columns 1 to 6 in order, so database, schema and name come from
        // columns 1, 2 and 3 and source code from column 5; format position 3 is never read.
        if (StrUtil.isBlank(csvFormat)) {
            csvFormat = "123456";
        }
        // Only the first character of each setting is used, and blank falls back to a double
        // quote, so by default a doubled quote inside a quoted field stands for one quote.
        char enclose = StrUtil.isBlank(encloseChar) ? '"' : encloseChar.charAt(0);
        char escape = StrUtil.isBlank(escapeChar) ? '"' : escapeChar.charAt(0);
        try {
            List<List<String>> rows = readCsv(read(csvFile), enclose, escape);
            // Starting at 1 skips the header row, so a file with only a header writes nothing.
            for (int i = 1; i < rows.size(); i++) {
                List<String> row = rows.get(i);
                writeObject(dir, column(row, csvFormat, 0), column(row, csvFormat, 1),
                        column(row, csvFormat, 2), column(row, csvFormat, 4));
            }
        } catch (Exception e) {
            LOG.error("export sourceCode from csv file failed.", e);
        }
    }

    /**
     * 目录下每个文件中 symbols 包裹的、解析通过的SQL 写到同目录 name_sqlfile_i.sql
     */
    public void dirDataResolver(File dir, String db, List<String> symbols) {
        // An unknown db key ends the run before any file is read.
        EDbVendor vendor = DbTypeConstant.dbTypes.get(db);
        if (null == vendor) {
            LOG.error("database type is not supported: " + db);
            return;
        }
        // One parser serves all files, because toValid overwrites its sqltext for each statement.
        TGSqlParser parser = new TGSqlParser(vendor);
        List<File> files = new ArrayList<>();
        // All files at any depth are gathered before anything is written, so files created during
        // this run are not read as input.
        collect(dir, files);
        for (File file : files) {
            // Failures are caught per file, so one bad file does not stop the others.
            try {
                List<String> sqls = readSQL(file, symbols);
                toValid(parser, sqls);
                String name = file.getName();
                int index = name.lastIndexOf(".");
                // index > 0 keeps a name that starts with a dot whole; report.py gives
                // report_sqlfile_0.sql, report_sqlfile_1.sql and so on.
                if (index > 0) {
                    name = name.substring(0, index);
                }
                for (int i = 0; i < sqls.size(); i++) {
                    write(new File(file.getParentFile(), name + "_sqlfile_" + i + ".sql").getPath(), sqls.get(i));
                }
                LOG.info(file.getPath() + ": " + sqls.size() + " SQL statements exported.");
            } catch (Exception e) {
                LOG.error("export SQL from " + file.getPath() + " failed.", e);
            }
        }
    }

    /**
     * 取出文件中 symbols 包裹的文本（如 python、json 中的字符串），按 ; 分成一条条SQL
     */
    public List<String> readSQL(File file, List<String> symbols) throws IOException {
        String text = read(file);
        List<String> sqls = new ArrayList<>();
        // At each position the first matching symbol in list order opens a string, so a longer
        // symbol must come before any symbol that is its prefix.
        int i = 0;
        while (i < text.length()) {
            String symbol = null;
            for (String s : symbols) {
                if (text.startsWith(s, i)) {
                    symbol = s;
                    break;
                }
            }
            if (null == symbol) {
                i++;
                continue;
            }
            // python 的三引号字符串
            String close = text.startsWith(symbol + symbol + symbol, i) ? symbol + symbol + symbol : symbol;
            i += close.length();
            StringBuilder sb = new StringBuilder();
            // An unclosed string runs to the end of the text; i then goes past the length, which
            // ends the outer loop.
            while (i < text.length() && !text.startsWith(close, i)) {
                char c = text.charAt(i);
                // \n, \t and \r become control characters, and an escaped backslash or quote
                // becomes the bare character; any other escape keeps its backslash. The escaped
                // character is consumed, so an escaped closing symbol does not end the string.
                if (c == '\\' && i + 1 < text.length()) {
                    char n = text.charAt(++i);
                    sb.append(n == 'n' ? "\n" : n == 't' ? "\t" : n == 'r' ? "\r"
                            : "\\'\"`".indexOf(n) >= 0 ? String.valueOf(n) : "\\" + n);
                } else {
                    sb.append(c);
                }
                i++;
            }
            i += close.length();
            // Each extracted string is split on its own, so no statement spans two strings.
            split(sb.toString(), sqls);
        }
        return sqls;
    }

    /**
     * 只保留解析器能解析的SQL
     */
    public void toValid(TGSqlParser parser, List<String> sqls) {
        // Statements the parser rejects (parse() not 0) are removed in place, so the caller's list
        // shrinks.
        for (Iterator<String> iterator = sqls.iterator(); iterator.hasNext(); ) {
            parser.sqltext = iterator.next();
            if (parser.parse() != 0) {
                iterator.remove();
            }
        }
    }

    public void write(String path, String text) throws IOException {
        FileUtil.writeText(path, text);
    }

    private void writeObject(String dir, String database, String schema, String name, String sourceCode) throws IOException {
        if (StrUtil.isBlank(name)) {
            LOG.warn("an object without name is skipped.");
            return;
        }
        if (StrUtil.isBlank(sourceCode)) {
            LOG.warn(database + "." + schema + "." + name + " has no source code, skipped.");
            return;
        }
        // A blank database or schema drops that directory level, so an object with only a name
        // goes to dir/name.sql.
        File path = new File(dir);
        if (!StrUtil.isBlank(database)) {
            path = new File(path, database);
        }
        if (!StrUtil.isBlank(schema)) {
            path = new File(path, schema);
        }
        File file = new File(path, name + ".sql");
        write(file.getPath(), sourceCode);
        LOG.info("write " + file.getPath());
    }

    /**
     * 按 ; 分句，引号、反引号、注释和 $$ 内的 ; 不算
     */
    private void split(String text, List<String> sqls) {
        StringBuilder sb = new StringBuilder();
        String quote = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (null != quote) {
                if (text.startsWith(quote, i)) {
                    sb.append(quote);
                    i += quote.length() - 1;
                    quote = null;
                    continue;
                }
            } else if (text.startsWith("$$", i) || text.startsWith("/*", i)) {
                quote = text.startsWith("$$", i) ? "$$" : "*/";
                sb.append(text, i, i + 2);
                i++;
                continue;
            } else if (text.startsWith("--", i)) {
                // A line comment ends at the next newline, which is also copied: "select 1; --
                // x;\nselect 2" gives "select 1" and "-- x;\nselect 2".
                quote = "\n";
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = String.valueOf(c);
            } else if (c == ';') {
                // add trims and drops empty pieces, so ;; or a trailing ; adds nothing.
                add(sb, sqls);
                continue;
            }
            sb.append(c);
        }
        // Text after the last semicolon becomes the final statement.
        add(sb, sqls);
    }

    private void add(StringBuilder sb, List<String> sqls) {
        String sql = sb.toString().trim();
        if (!sql.isEmpty()) {
            sqls.add(sql);
        }
        sb.setLength(0);
    }

    /**
     * csvFormat 第 k 位是第 k 个字段所在的列（从1开始）
     */
    private String column(List<String> row, String csvFormat, int k) {
        // Format digit k names a 1-based column: with format 214356, k 0 reads row index 1. A
        // missing digit, '0' or a column past the row's end gives null, and writeObject skips null
        // names.
        if (k >= csvFormat.length()) {
            return null;
        }
        int index = csvFormat.charAt(k) - '1';
        return index >= 0 && index < row.size() ? row.get(index) : null;
    }

    /**
     * 引号内的值可跨行；引号内 escape+enclose 为一个 enclose
     */
    private List<List<String>> readCsv(String text, char enclose, char escape) {
        // quoted turns on only when enclose is the first character of a field and off at an
        // unescaped enclose; characters after the closing enclose still join the field.
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                char n = i + 1 < text.length() ? text.charAt(i + 1) : 0;
                // With escape different from enclose, escape+escape gives one escape; with the
                // default both are ", so "" gives one " and a lone " closes the field.
                if (c == escape && (n == enclose || (n == escape && escape != enclose))) {
                    sb.append(n);
                    i++;
                } else if (c == enclose) {
                    quoted = false;
                } else {
                    sb.append(c);
                }
            } else if (c == enclose && sb.length() == 0) {
                quoted = true;
            } else if (c == ',') {
                row.add(sb.toString());
                sb.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(sb.toString());
                sb.setLength(0);
                if (row.size() > 1 || !row.get(0).isEmpty()) {
                    rows.add(row);
                }
                row = new ArrayList<>();
            } else {
                sb.append(c);
            }
        }
        // A last record with no line break after it is still kept.
        if (sb.length() > 0 || !row.isEmpty()) {
            row.add(sb.toString());
            rows.add(row);
        }
        return rows;
    }

    private void collect(File dir, List<File> files) {
        File[] list = dir.listFiles();
        if (null == list) {
            return;
        }
        for (File file : list) {
            if (file.isDirectory()) {
                collect(file, files);
            } else {
                files.add(file);
            }
        }
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
