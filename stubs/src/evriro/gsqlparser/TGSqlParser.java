// Stand-in for the SQL parser library's parser (evriro.gsqlparser). It splits the text into
// statements itself and hands each statement on to JSqlParser to read it.
package evriro.gsqlparser;

import evriro.gsqlparser.nodes.TParseTreeNode;
import evriro.gsqlparser.stmt.TCreateFunctionStmt;
import evriro.gsqlparser.stmt.TCreateProcedureStmt;
import evriro.gsqlparser.stmt.TCreateTableSqlStatement;
import evriro.gsqlparser.stmt.TCreateViewSqlStatement;
import evriro.gsqlparser.stmt.TPlainSqlStatement;
import evriro.gsqlparser.stmt.TSelectSqlStatement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.UnsupportedStatement;

/**
 * Splits the text at each ";" outside strings, quoted names, comments and $-quoted bodies, names
 * each piece's kind from its leading keywords, and then has JSqlParser read it. The library parses
 * with a grammar of its own for each vendor. In this stub, the vendor only changes how the text is
 * split (backslash escapes, "#" comments for MySQL, bracket-quoted names) and whether JSqlParser
 * accepts square brackets. So any statement that JSqlParser's grammar rejects is counted as a
 * syntax error here, even when the vendor's own syntax allows it.
 */
public class TGSqlParser {
    private static final Pattern DOLLAR_QUOTE = Pattern.compile("\\$([A-Za-z_][A-Za-z_0-9]*)?\\$");
    private static final List<String> OBJECTS = Arrays.asList("TABLE", "VIEW", "PROCEDURE", "PROC", "FUNCTION",
            "INDEX", "SCHEMA", "DATABASE", "SEQUENCE", "TRIGGER");
    private static final Map<String, ESqlStatementType> FIRST_WORD = new HashMap<>();

    static {
        FIRST_WORD.put("(", ESqlStatementType.sstselect);
        FIRST_WORD.put("SELECT", ESqlStatementType.sstselect);
        FIRST_WORD.put("WITH", ESqlStatementType.sstselect);
        FIRST_WORD.put("INSERT", ESqlStatementType.sstinsert);
        FIRST_WORD.put("UPDATE", ESqlStatementType.sstupdate);
        FIRST_WORD.put("DELETE", ESqlStatementType.sstdelete);
        FIRST_WORD.put("MERGE", ESqlStatementType.sstmerge);
        FIRST_WORD.put("TRUNCATE", ESqlStatementType.ssttruncatetable);
        FIRST_WORD.put("COMMENT", ESqlStatementType.sstcomment);
        FIRST_WORD.put("GRANT", ESqlStatementType.sstgrant);
        FIRST_WORD.put("REVOKE", ESqlStatementType.sstrevoke);
        FIRST_WORD.put("SET", ESqlStatementType.sstset);
        FIRST_WORD.put("USE", ESqlStatementType.sstuse);
        FIRST_WORD.put("COPY", ESqlStatementType.sstcopy);
        FIRST_WORD.put("UNLOAD", ESqlStatementType.sstunload);
        FIRST_WORD.put("CALL", ESqlStatementType.sstcall);
        FIRST_WORD.put("EXEC", ESqlStatementType.sstexecute);
        FIRST_WORD.put("EXECUTE", ESqlStatementType.sstexecute);
        FIRST_WORD.put("EXPLAIN", ESqlStatementType.sstexplain);
        FIRST_WORD.put("SHOW", ESqlStatementType.sstshow);
        FIRST_WORD.put("DESC", ESqlStatementType.sstdescribe);
        FIRST_WORD.put("DESCRIBE", ESqlStatementType.sstdescribe);
        FIRST_WORD.put("ANALYZE", ESqlStatementType.sstanalyze);
        FIRST_WORD.put("VACUUM", ESqlStatementType.sstvacuum);
        FIRST_WORD.put("DECLARE", ESqlStatementType.sstdeclare);
        FIRST_WORD.put("BEGIN", ESqlStatementType.sststarttransaction);
        FIRST_WORD.put("START", ESqlStatementType.sststarttransaction);
        FIRST_WORD.put("COMMIT", ESqlStatementType.sstcommit);
        FIRST_WORD.put("END", ESqlStatementType.sstcommit);
        FIRST_WORD.put("ROLLBACK", ESqlStatementType.sstrollback);
    }

    public String sqltext;
    /** When set, the text is read from this file instead of sqltext. */
    public String sqlfilename;
    public TStatementList sqlstatements = new TStatementList();

    private final EDbVendor dbVendor;
    private String errormessage = "";

    public TGSqlParser(EDbVendor dbVendor) {
        this.dbVendor = dbVendor;
    }

    /** Splits the text into typed statements without reading them further. Always 0. */
    public int getrawsqlstatements() {
        split();
        return 0;
    }

    /**
     * Splits the text, then reads each statement with JSqlParser. Returns the number of
     * statements that could not be read (0 when all could); getErrormessage() names them.
     */
    public int parse() {
        if (!split()) {
            return 1;
        }
        StringBuilder errors = new StringBuilder();
        int failed = 0;
        for (int i = 0; i < sqlstatements.size(); i++) {
            TCustomSqlStatement statement = sqlstatements.get(i);
            try {
                Statement parsed = CCJSqlParserUtil.parse(statement.rootNode.toString(),
                        parser -> parser.withSquareBracketQuotation(bracketQuoted()));
                // JSqlParser keeps statements it only knows by their first keywords unread; they
                // count as read only when the split recognised their kind too.
                if (parsed instanceof UnsupportedStatement
                        && statement.sqlstatementtype == ESqlStatementType.sstunknown) {
                    throw new IllegalArgumentException("unknown statement");
                }
                statement.parsedStatement = parsed;
            } catch (Exception e) {
                failed++;
                String message = String.valueOf(e.getMessage()).trim();
                int newline = message.indexOf('\n');
                errors.append("syntax error in statement ").append(i + 1).append(": ")
                        .append(newline < 0 ? message : message.substring(0, newline)).append('\n');
            }
        }
        errormessage = errors.toString();
        return failed;
    }

    public TStatementList getSqlstatements() {
        return sqlstatements;
    }

    public String getErrormessage() {
        return errormessage;
    }

    private boolean split() {
        sqlstatements = new TStatementList();
        errormessage = "";
        String text = sqltext == null ? "" : sqltext;
        if (sqlfilename != null && !sqlfilename.isEmpty()) {
            try {
                text = new String(Files.readAllBytes(Paths.get(sqlfilename)), StandardCharsets.UTF_8);
            } catch (IOException e) {
                errormessage = "cannot read " + sqlfilename + ": " + e.getMessage();
                return false;
            }
        }
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            int after = skipQuotedOrComment(text, i);
            if (after > i) {
                i = after;
                continue;
            }
            if (text.charAt(i) == ';') {
                addStatement(text, start, i + 1);
                start = i + 1;
            }
            i++;
        }
        addStatement(text, start, text.length());
        return true;
    }

    /** Adds text[start, end) as a statement unless it holds only comments, blanks and ";". */
    private void addStatement(String text, int start, int end) {
        int first = start;
        int commentStart = -1;
        int commentEnd = -1;
        while (first < end) {
            if (Character.isWhitespace(text.charAt(first))) {
                first++;
                continue;
            }
            int after = isComment(text, first) ? skipQuotedOrComment(text, first) : first;
            if (after == first) {
                break;
            }
            if (commentStart < 0) {
                commentStart = first;
            }
            commentEnd = after;
            first = after;
        }
        String statementText = text.substring(Math.min(first, end), end).trim();
        if (statementText.isEmpty() || ";".equals(statementText)) {
            return;
        }
        String body = statementText.endsWith(";")
                ? statementText.substring(0, statementText.length() - 1).trim() : statementText;
        ESqlStatementType type = classify(body);
        TCustomSqlStatement statement;
        switch (type) {
            case sstselect:
                statement = new TSelectSqlStatement();
                break;
            case sstcreatetable:
                statement = new TCreateTableSqlStatement();
                break;
            case sstcreateview:
                statement = new TCreateViewSqlStatement();
                break;
            case sstcreateprocedure:
                statement = new TCreateProcedureStmt();
                break;
            case sstcreatefunction:
                statement = new TCreateFunctionStmt();
                break;
            default:
                statement = new TPlainSqlStatement();
        }
        statement.sqlstatementtype = type;
        statement.text = statementText;
        statement.rootNode = new TParseTreeNode(body);
        statement.commentBeforeNode = commentStart < 0 ? null : text.substring(commentStart, commentEnd);
        sqlstatements.add(statement);
    }

    /** The kind of statement by its leading keywords; sstunknown when none matches. */
    private ESqlStatementType classify(String text) {
        List<String> words = leadingWords(text, 12);
        if (words.isEmpty()) {
            return ESqlStatementType.sstunknown;
        }
        String verb = words.get(0);
        if ("CREATE".equals(verb) || "ALTER".equals(verb) || "DROP".equals(verb)) {
            for (String word : words.subList(1, words.size())) {
                if ("(".equals(word) || "AS".equals(word)) {
                    break;
                }
                if (OBJECTS.contains(word)) {
                    String object = "PROC".equals(word) ? "procedure" : word.toLowerCase();
                    return ESqlStatementType.valueOf("sst" + verb.toLowerCase() + object);
                }
            }
            return ESqlStatementType.sstunknown;
        }
        return FIRST_WORD.getOrDefault(verb, ESqlStatementType.sstunknown);
    }

    /** Upper-cased words at the start of the text; a quoted name counts as "?", others as the sign. */
    private List<String> leadingWords(String text, int max) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < text.length() && words.size() < max) {
            char c = text.charAt(i);
            int after = skipQuotedOrComment(text, i);
            if (after > i) {
                if (!isComment(text, i)) {
                    words.add("?");
                }
                i = after;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
                    end++;
                }
                words.add(text.substring(i, end).toUpperCase());
                i = end;
            } else {
                words.add(String.valueOf(c));
                i++;
            }
        }
        return words;
    }

    private boolean isComment(String text, int i) {
        char c = text.charAt(i);
        char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
        return (c == '-' && next == '-') || (c == '/' && next == '*') || (c == '#' && dbVendor == EDbVendor.dbvmysql);
    }

    /** The index after the comment, string, quoted name or $$ body that starts at i; else i. */
    private int skipQuotedOrComment(String text, int i) {
        char c = text.charAt(i);
        if (isComment(text, i)) {
            if (c == '/') {
                int end = text.indexOf("*/", i + 2);
                return end < 0 ? text.length() : end + 2;
            }
            int end = text.indexOf('\n', i);
            return end < 0 ? text.length() : end;
        }
        if (c == '\'') {
            return skipQuoted(text, i, '\'', backslashEscapes());
        }
        if (c == '"' || c == '`') {
            return skipQuoted(text, i, c, false);
        }
        if (c == '[' && bracketQuoted()) {
            return skipQuoted(text, i, ']', false);
        }
        if (c == '$' && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))) {
            Matcher m = DOLLAR_QUOTE.matcher(text).region(i, text.length());
            if (m.lookingAt()) {
                int end = text.indexOf(m.group(), m.end());
                return end < 0 ? text.length() : end + m.group().length();
            }
        }
        return i;
    }

    private static int skipQuoted(String text, int i, char close, boolean backslash) {
        int j = i + 1;
        while (j < text.length()) {
            char c = text.charAt(j);
            if (backslash && c == '\\') {
                j += 2;
            } else if (c == close && j + 1 < text.length() && text.charAt(j + 1) == close) {
                j += 2;
            } else if (c == close) {
                return j + 1;
            } else {
                j++;
            }
        }
        return text.length();
    }

    private boolean backslashEscapes() {
        if (dbVendor == null) {
            return false;
        }
        switch (dbVendor) {
            case dbvmysql:
            case dbvhive:
            case dbvsparksql:
            case dbvdatabricks:
            case dbvimpala:
            case dbvbigquery:
            case dbvsnowflake:
            case dbvcouchbase:
                return true;
            default:
                return false;
        }
    }

    private boolean bracketQuoted() {
        return dbVendor == EDbVendor.dbvmssql || dbVendor == EDbVendor.dbvazuresql || dbVendor == EDbVendor.dbvsybase;
    }
}
