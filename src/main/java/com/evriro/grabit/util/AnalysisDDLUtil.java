/*
 * Reads a text dump of SQL DDL and turns it into a Metadata object of databases, tables, columns
 * and queries. analysis first takes the version line, then walks the remaining lines with a small
 * state machine that cuts each commented header block and its body into a DDLConstant, all filed
 * under one version key. parseMetadata hands those entries to parseDatabase, which parses TABLE
 * and VIEW bodies into tables and columns, and to parseQuery, which keeps the source of procedure,
 * view and function bodies. Both parse steps use the PostgreSQL dialect of the SQL parser.
 */
package com.evriro.grabit.util;

import com.evriro.grabit.atlas.model.metadata.Column;
import com.evriro.grabit.atlas.model.metadata.Database;
import com.evriro.grabit.atlas.model.metadata.Metadata;
import com.evriro.grabit.atlas.model.metadata.Query;
import com.evriro.grabit.atlas.model.metadata.Table;
import com.evriro.grabit.constant.DDLConstant;

import evriro.gsqlparser.EDbVendor;
import evriro.gsqlparser.TCustomSqlStatement;
import evriro.gsqlparser.TGSqlParser;
import evriro.gsqlparser.TStatementList;
import evriro.gsqlparser.nodes.TColumnDefinition;
import evriro.gsqlparser.nodes.TColumnDefinitionList;
import evriro.gsqlparser.stmt.TCreateFunctionStmt;
import evriro.gsqlparser.stmt.TCreateProcedureStmt;
import evriro.gsqlparser.stmt.TCreateTableSqlStatement;
import evriro.gsqlparser.stmt.TCreateViewSqlStatement;
import evriro.gsqlparser.stmt.TSelectSqlStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class AnalysisDDLUtil {
    /**
     * Set by handleVersion from the dump header, or to "unkown" by analysis when none is found; it
     * is the key under which every parsed entry is stored.
     */
    private String version;
    public Metadata collect(String filePath,String database,String databaseVersion) {
        long t1 = System.currentTimeMillis();
        // Java evaluates arguments left to right, so analysis has already updated the version
        // field before it is read here; exportTime below is the elapsed milliseconds of the whole
        // parse.
        Metadata metadata = parseMetadata(analysis(filePath),database,version,databaseVersion);
        long t2 = System.currentTimeMillis();
        metadata.setExportTime(t2 - t1);
        return metadata;
    }
    public Metadata parseMetadata(Map<String, List<DDLConstant>> ddl,String database,String version,String databaseVersion){
        Metadata metadata = new Metadata();
        List<DDLConstant> ddlConstants;
        // The map from analysis has a single key, but with several non-empty entries each would
        // overwrite the header fields, databases and queries, so the last one processed would win.
        for (Map.Entry<String, List<DDLConstant>> entry : ddl.entrySet()) {
            metadata.setCreatedBy("grabit v3.1.8");
            metadata.setDialect(databaseVersion);
            metadata.setExportId(UUID.randomUUID().toString());
            ddlConstants = entry.getValue();
            if (CollectionUtils.isEmpty(ddlConstants)) continue;
            metadata.setUserAccountId(ddlConstants.get(0).getOwner());
            parseDatabase(ddlConstants,metadata,database);
            parseQuery(ddlConstants,metadata,database);
        }
        return  metadata;
    }

    private void parseDatabase(List<DDLConstant> ddlConstants, Metadata metadata, String databaseName) {
        List<Database> databaseList = new ArrayList<Database>();
        Database database = null;
        for (DDLConstant ddlConstant : ddlConstants) {
            // A VIEW entry passes both this check and validateQuery, so each view yields a table
            // here and also a query in parseQuery.
            if(validateDatabase(ddlConstant.getType())){
                database = new Database();
                database.setName(databaseName);
                setTable(database,ddlConstant.getDetail(),ddlConstant.getName(),ddlConstant.getSchema());
                databaseList.add(database);
            }
        }
        metadata.setDatabases(databaseList);
    }

    private boolean validateDatabase(String type) {
        return StringUtils.equalsIgnoreCase(type,"TABLE")|| StringUtils.equalsIgnoreCase(type,"VIEW");
    }

    private  void setTable(Database database,String sql,String table,String schema){
        TGSqlParser parser = new TGSqlParser(EDbVendor.dbvpostgresql);
        List<Table> tables = new ArrayList<>();
        int parse;
        // Blank bodies and bodies with parse errors (a positive result from parse) return early,
        // leaving the database with no table list set at all.
        if(StringUtils.isBlank(sql)) return;
        String name = database.getName();
        parser.sqltext = sql;
        parse = parser.parse();
        if(parse>0) return;
        TStatementList sqlstatements = parser.getSqlstatements();
        Iterator<TCustomSqlStatement> iterator = sqlstatements.iterator();
        List<Column> cols = null;
        while (iterator.hasNext()) {
            TCustomSqlStatement statement = iterator.next();
            // isAssignableFrom is true when the statement's runtime class is the create-table
            // class or a supertype of it; other statements in the body fall through both branches.
            if (statement.getClass().isAssignableFrom(TCreateTableSqlStatement.class)) {
                Table tableObject = new Table();
                cols = new ArrayList<>();
                TCreateTableSqlStatement createTable = (TCreateTableSqlStatement) statement;
                // Name and schema come from the dump header passed in, not from the parsed
                // statement.
                tableObject.setName(table);
                tableObject.setIsView("false");
                tableObject.setSchema(schema);
                tableObject.setDatabase(name);
                TColumnDefinitionList columnList = createTable.getColumnList();
                int size = columnList.size();
                for (int i = 0; i <size ; i++) {
                    Column column = new Column();
                    TColumnDefinition sqlColumn = columnList.getColumn(i);
                    if(!Objects.isNull(sqlColumn.getColumnName()))column.setName(sqlColumn.getColumnName().toString());
                    if(!Objects.isNull(sqlColumn.getDatatype()))column.setDataType(sqlColumn.getDatatype().toString());
                    if(!Objects.isNull(sqlColumn.getComment()))column.setComment(sqlColumn.getComment().toString());
                    cols.add(column);
                }
                tableObject.setColumns(cols);
                tables.add(tableObject);
            }
            else if (statement.getClass().isAssignableFrom(TCreateViewSqlStatement.class)) {
                Table tableObject = new Table();
                cols = new ArrayList<>();
                TCreateViewSqlStatement createsql = (TCreateViewSqlStatement) statement;
                TSelectSqlStatement subquery = createsql.getSubquery();
                tableObject.setName(table);
                tableObject.setSchema(schema);
                tableObject.setIsView("true");
                tableObject.setDatabase(name);
                // View columns are the keys of the select list's expanded result columns, so they
                // carry only names, with no data type or comment.
                Set<String> columnList = subquery.getExpandedResultColumns().keySet();
                for (String columnName : columnList) {
                    Column column = new Column();
                    column.setName(columnName);
                    cols.add(column);
                }
                tableObject.setColumns(cols);
                tables.add(tableObject);
            }
        }database.setTables(tables);
    }

    private void parseQuery(List<DDLConstant> ddlConstants, Metadata metadata,String databaseName) {
        List<Query> queries = new ArrayList<Query>();
        Query query = null;
        for (DDLConstant ddlConstant : ddlConstants) {
            if(validateQuery(ddlConstant.getType())){
                query = new Query();
                query.setDatabase(databaseName);
                query.setGroupName("");
                if(!Objects.isNull(ddlConstant.getName())) query.setName(ddlConstant.getName());
                if(!Objects.isNull(ddlConstant.getSchema())) query.setSchema(ddlConstant.getSchema());
                if(!Objects.isNull(ddlConstant.getType())) query.setType(ddlConstant.getType());
                // Source code is set only when the body parses and contains a create procedure,
                // view or function; otherwise the query keeps no source.
                String ddl = getDetailDDL(ddlConstant.getDetail());
                if(StringUtils.isNotBlank(ddl))query.setSourceCode(ddl);
                queries.add(query);
            }
        }
        metadata.setQueries(queries);
    }

    private String getDetailDDL(String detail) {
        TGSqlParser parser = new TGSqlParser(EDbVendor.dbvpostgresql);
        if(StringUtils.isBlank(detail))return null;
        String res = null;
        parser.sqltext = detail;
        int parse = parser.parse();
        if(parse>0) return null;
        TStatementList sqlstatements = parser.getSqlstatements();
        Iterator<TCustomSqlStatement> iterator = sqlstatements.iterator();
        while (iterator.hasNext()){
            TCustomSqlStatement statement = iterator.next();
            // When the body holds several matching statements, each overwrites res, so the text of
            // the last one is returned, followed by a semicolon.
            if(statement.getClass().isAssignableFrom(TCreateProcedureStmt.class)||
                    statement.getClass().isAssignableFrom(TCreateViewSqlStatement.class)||
                            statement.getClass().isAssignableFrom(TCreateFunctionStmt.class)){
                res = statement.rootNode.toString()+";";
            }

        }
        return res;
    }

    private boolean validateQuery(String type) {
        return StringUtils.equalsIgnoreCase(type,"PRODURCE LANGUAGE")
                ||StringUtils.equalsIgnoreCase(type,"PROCEDURE")
                ||StringUtils.equalsIgnoreCase(type,"VIEW")
                ||StringUtils.equalsIgnoreCase(type,"FUNCTION");
    }

    /**
     * Returns null when the file does not exist; otherwise a map with exactly one key, the dump's
     * version or "unkown", whose list holds every parsed entry.
     */
    public Map<String, List<DDLConstant>> analysis(String filePath){
        List<String> lines = null;
        Map<String, List<DDLConstant>> resMap = null;
        File file = new File(filePath);
        if(!file.exists()) return null;
        lines = FileUtil.readList(file);
        resMap = handleVersion(lines);
        // With no version line the map comes back empty, so a fresh list is put under "unkown" and
        // the field is changed to match.
        if(MapUtils.isEmpty(resMap)||!resMap.containsKey(version)){
            version = "unkown";
            List<DDLConstant> resList = new ArrayList<>();
            resMap.put(version,resList);
        }
        if(CollectionUtils.isNotEmpty(lines))handleDDL(lines,resMap.get(version));
        return resMap;
    }

    private Map<String, List<DDLConstant>> handleVersion(List<String> lines) {
        Map<String, List<DDLConstant>> resMap = new HashMap<>();
        List<DDLConstant> resList = new ArrayList<>();
        String line;
        for (Iterator<String> iterator = lines.iterator(); iterator.hasNext();) {
            line = iterator.next();
            // Only the first line containing both markers is used; for "-- Dumped by tool version
            // 12.3 (build)" the text between "version" and "(" gives "12.3".
            if(line.contains("-- Dumped by")&& line.contains("version")){
                version = substring(line, "version","(").trim();
                resMap.put(version,resList);
                // The line is removed through the list, not the iterator, and break follows at
                // once, so the iterator is never advanced after the change.
                lines.remove(line);
                break;
            }
        }
        return resMap;
    }

    private List<DDLConstant> handleDDL(List<String> lines, List<DDLConstant> res) {
        DDLConstant ddl = null;
        // States: 0 waits for a bare "--" line, 1 expects the "-- Name:" header, 2 expects the
        // header's closing comment line, and 3 gathers body lines until the next bare "--", which
        // both stores the entry and opens the next header, so the state returns to 1 rather than
        // 0.
        int colFlag = 0;
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : lines) {
            switch (colFlag){
                case 0:
                    if(StringUtils.equals(line.trim(),"--"))colFlag++;
                    continue;
                case 1:
                    if(line.contains("-- Name:")){
                        ddl = getConstant(line);
                        colFlag++;
                    }else {
                        // Any line other than a Name header after a bare "--" drops back to
                        // waiting and discards the partial entry.
                        colFlag = 0;
                        ddl = null;
                    }
                    continue;
                case 2:
                   if(line.contains("--")){
                       colFlag++;
                   }else {
                       colFlag = 0;
                       ddl = null;
                   }
                   continue;
                case 3:
                    if(StringUtils.equals(line.trim(),"--")){
                        // The body keeps its lines joined by newlines plus one extra trailing
                        // newline; an entry whose body is never followed by a bare "--" line is
                        // never added.
                        ddl.setDetail(stringBuilder.toString()+'\n');
                        stringBuilder = new StringBuilder();
                        res.add(ddl);
                        ddl = null;
                        colFlag = 1;
                    }else {
                        stringBuilder.append(line).append('\n');
                    }
            }
        }
        return res;
    }

    /**
     * For "-- Name: orders; Type: TABLE; Schema: public; Owner: app_user" this yields name
     * "orders", type "TABLE", schema "public" and owner "app_user"; the last field has no ";"
     * after it, so substringBefore keeps the rest of the line.
     */
    private DDLConstant getConstant(String colDetail) {
        DDLConstant ddl = new DDLConstant();
        ddl.setName(substring(colDetail,"-- Name:",";"));
        ddl.setType(substring(colDetail, "Type:", ";"));
        ddl.setOwner(substring(colDetail, "Owner:", ";"));
        ddl.setSchema(substring(colDetail, "Schema:", ";"));
        return ddl;
    }

    /**
     * Returns the trimmed text between the first before and the following after; if before is
     * absent, substringAfter yields an empty string and so does the result.
     */
    private String  substring(String target ,String before,String after){
        target = StringUtils.substringAfter(target, before);
        return StringUtils.substringBefore(target, after).trim();
    }
}
