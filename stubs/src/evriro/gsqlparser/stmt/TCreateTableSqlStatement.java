// Stand-in for the SQL parser library (evriro.gsqlparser): a CREATE TABLE statement; its columns
// come from JSqlParser's reading of the statement.
package evriro.gsqlparser.stmt;

import evriro.gsqlparser.TCustomSqlStatement;
import evriro.gsqlparser.nodes.TColumnDefinition;
import evriro.gsqlparser.nodes.TColumnDefinitionList;

import java.util.List;

import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

public class TCreateTableSqlStatement extends TCustomSqlStatement {

    /** The declared columns (none for CREATE TABLE ... AS SELECT or an unparsed statement). */
    public TColumnDefinitionList getColumnList() {
        TColumnDefinitionList list = new TColumnDefinitionList();
        if (!(parsedStatement instanceof CreateTable)
                || ((CreateTable) parsedStatement).getColumnDefinitions() == null) {
            return list;
        }
        for (ColumnDefinition definition : ((CreateTable) parsedStatement).getColumnDefinitions()) {
            list.addColumn(new TColumnDefinition(TSelectSqlStatement.unquote(definition.getColumnName()),
                    typeText(definition.getColDataType()), comment(definition.getColumnSpecs())));
        }
        return list;
    }

    private static String typeText(ColDataType type) {
        if (type == null) {
            return null;
        }
        // JSqlParser writes arguments as "numeric (10, 2)"
        StringBuilder text = new StringBuilder(type.getDataType().replace(" (", "(").replace(", ", ","));
        if (type.getArgumentsStringList() != null && !type.getArgumentsStringList().isEmpty()) {
            text.append('(').append(String.join(",", type.getArgumentsStringList())).append(')');
        }
        if (type.getArrayData() != null) {
            for (Integer dimension : type.getArrayData()) {
                text.append('[').append(dimension == null ? "" : dimension).append(']');
            }
        }
        return text.toString();
    }

    /** The text after a COMMENT keyword in the column's specs, without its quotes. */
    private static String comment(List<String> specs) {
        if (specs == null) {
            return null;
        }
        for (int i = 0; i < specs.size() - 1; i++) {
            if ("COMMENT".equalsIgnoreCase(specs.get(i))) {
                String comment = specs.get(i + 1);
                if (comment.length() > 1 && comment.startsWith("'") && comment.endsWith("'")) {
                    comment = comment.substring(1, comment.length() - 1).replace("''", "'");
                }
                return comment;
            }
        }
        return null;
    }
}
