/*
 * Supplies the Snowflake pieces that AbstractJSONUtil leaves open: the statement that switches the
 * session's database, an export of recent successful statements into a JSON object, and a
 * connection check. testConnection stores the checked data source in the inherited tsqlDataSource
 * field, and only when the check passes. exportHistory does not use that field; it works on a
 * Connection the caller passes in. History rows run from the QUERY_HISTORY query through the
 * exclusion test of excluded and like, then the duplicate check, and end up in var's "queries"
 * array.
 */
package com.evriro.grabit.dbutil.strategy.json.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evriro.grabit.dbutil.strategy.json.AbstractJSONUtil;
import com.evriro.grabit.model.DataSource;
import com.evriro.grabit.model.Result;
import com.evriro.grabit.util.StrUtil;

import evriro.gsqlparser.sqlenv.TSnowflakeSQLDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Snowflake strategy. It switches databases with USE DATABASE, reads the query history of the last
 * min minutes, and signs in with the role and private key file when they are set. The database is
 * optional.
 */
public class SnowflakeJSONUtil extends AbstractJSONUtil {

    private static final Logger LOG = LogManager.getLogger(SnowflakeJSONUtil.class);

    // successful statements that ended in the last min minutes, from the QUERY_HISTORY table function
    private static final String HISTORYQUERYSQL = "select query_id, query_text, database_name, schema_name, query_type"
            + " from table(%sinformation_schema.query_history(end_time_range_start => dateadd('minute', ?, current_timestamp()), result_limit => 10000))"
            + " where execution_status = 'SUCCESS'%s order by start_time";

    @Override
    protected String usrSql(String database) {
        // A blank name gives the literal "failed" instead of a USE statement.
        if (StrUtil.isBlank(database)) {
            return "failed";
        }
        return "use database " + database;
    }

    /**
     * queryHistorySqlType lists query types ("SELECT,INSERT,MERGE"; blank: all). A statement whose
     * database (or database.schema) matches an entry of excludedHistoryDbsSchemas is left out, and
     * a statement text seen before is left out unless duplicateQueryHistory is 1.
     */
    @Override
    protected boolean exportHistory(String queryHistorySqlType, Integer min, Connection connection, JSONObject var, String database, String excludedHistoryDbsSchemas, int duplicateQueryHistory) throws Exception {
        // With no target object there is nowhere to put rows, so it returns false before any query
        // is prepared.
        if (null == var) {
            return false;
        }
        List<String> types = new ArrayList<>();
        if (!StrUtil.isBlank(queryHistorySqlType)) {
            for (String type : queryHistorySqlType.split(",")) {
                if (!StrUtil.isBlank(type)) {
                    types.add(type.trim().toUpperCase());
                }
            }
        }
        // There is one placeholder per type: "select, insert" gives types SELECT and INSERT and
        // the filter " and query_type in (?, ?)", bound at parameters 2 and 3.
        String typeFilter = types.isEmpty() ? "" : " and query_type in (" + String.join(", ", Collections.nCopies(types.size(), "?")) + ")";
        // the table function needs a database; the one given is named, else the session's
        String prefix = StrUtil.isBlank(database) ? "" : "\"" + database.replace("\"", "\"\"") + "\".";
        // The first %s takes the prefix, with inner quotes doubled so my"db becomes "my""db".; the
        // second %s takes the type filter.
        PreparedStatement statement = connection.prepareStatement(String.format(HISTORYQUERYSQL, prefix, typeFilter));
        // Parameter 1 is the negated minutes: a null min becomes -30, so the window starts 30
        // minutes before now.
        statement.setInt(1, -(null == min ? 30 : min));
        for (int i = 0; i < types.size(); i++) {
            statement.setString(i + 2, types.get(i));
        }
        ResultSet resultSet = statement.executeQuery();
        // Rows are appended to any queries array var already holds; the put at the end stores a
        // new array when there was none.
        JSONArray queries = var.getJSONArray("queries");
        if (null == queries)
            queries = new JSONArray();
        Set<String> seen = new HashSet<>();
        while (resultSet.next()) {
            String queryText = resultSet.getString(2);
            String db = resultSet.getString(3);
            String schema = resultSet.getString(4);
            // Blank and excluded rows are dropped before the duplicate check, so they never enter
            // seen.
            if (StrUtil.isBlank(queryText) || excluded(excludedHistoryDbsSchemas, db, schema)) {
                continue;
            }
            // Duplicates are judged on trimmed text, so texts that differ only in outer whitespace
            // count as one; the first in start_time order is kept.
            if (duplicateQueryHistory != 1 && !seen.add(queryText.trim())) {
                continue;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("schema", schema);
            jsonObject.put("sourceCode", queryText);
            jsonObject.put("database", db);
            jsonObject.put("groupName", "queryhistory");
            // The name is built from query_id, so each entry's name points back to its history
            // row.
            jsonObject.put("name", "query" + resultSet.getString(1));
            jsonObject.put("type", "query");
            queries.add(jsonObject);
        }
        var.put("queries", queries);
        return true;
    }

    /**
     * Entries are "db" or "db.schema" ("/" also separates), '*' as wildcard, compared without
     * regard to case.
     */
    private boolean excluded(String excludedHistoryDbsSchemas, String db, String schema) {
        if (StrUtil.isBlank(excludedHistoryDbsSchemas)) {
            return false;
        }
        for (String entry : excludedHistoryDbsSchemas.split(",")) {
            // Quotes are dropped and the entry is split on . or /: "Sales/Stage*" gives db pattern
            // Sales and schema pattern Stage*; parts past the second are ignored.
            String[] parts = entry.trim().replace("\"", "").split("[./]");
            // Empty entries, such as the one between ",,", and entries with no db part, such as
            // ".x", are skipped.
            if (StrUtil.isBlank(parts[0])) {
                continue;
            }
            // An entry with only a db part excludes every schema of a matching db.
            if (like(parts[0], db) && (parts.length < 2 || like(parts[1], schema))) {
                return true;
            }
        }
        return false;
    }

    private boolean like(String pattern, String value) {
        // The pattern is quoted literally and each * reopens the quote around .*: "SALES_*"
        // becomes \QSALES_\E.*\Q\E, which matches sales_eu in any case.
        String regex = ("\\Q" + pattern.trim() + "\\E").replace("*", "\\E.*\\Q");
        // A null db or schema never matches.
        return null != value && value.matches("(?i)" + regex);
    }

    @Override
    public Result<Boolean> testConnection(DataSource dataSource) {
        TSnowflakeSQLDataSource tSnowflakeSQLDataSource = null;
        // A blank database picks the four-argument constructor, which takes no database.
        if (StrUtil.isBlank(dataSource.getDatabase())) {
            tSnowflakeSQLDataSource = new TSnowflakeSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword());
        } else {
            tSnowflakeSQLDataSource = new TSnowflakeSQLDataSource(dataSource.getHostName(), dataSource.getPort(), dataSource.getAccount(), dataSource.getPassword(), dataSource.getDatabase());
        }
        // Role and key file settings are set before testConnection is called.
        tSnowflakeSQLDataSource.setRole(dataSource.getSnowflakeDefaultRole());
        tSnowflakeSQLDataSource.setPrivateKeyFile(dataSource.getPrivateKeyFile());
        tSnowflakeSQLDataSource.setPrivateKeyFilePwd(dataSource.getPrivateKeyFilePwd());
        // On failure tsqlDataSource keeps its previous value and the filter lists are not applied.
        if (!tSnowflakeSQLDataSource.testConnection()) {
            LOG.error("db connect failed.");
            return new Result<Boolean>().error("db connect failed.");
        }
        tSnowflakeSQLDataSource.setExtractedDbsSchemas(dataSource.getExtractedDbsSchemas());
        tSnowflakeSQLDataSource.setExcludedDbsSchemas(dataSource.getExcludedDbsSchemas());
        // The field is set last, so it only receives a source whose check passed.
        this.tsqlDataSource = tSnowflakeSQLDataSource;
        return new Result<Boolean>().ok(true);
    }
}
