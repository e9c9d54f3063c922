// Stand-in for the SQL parser library (evriro.gsqlparser): a SELECT statement, or the query of a
// CREATE VIEW, read by JSqlParser.
package evriro.gsqlparser.stmt;

import evriro.gsqlparser.TCustomSqlStatement;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * Reads result columns from JSqlParser's parse tree, using only the first plain select, so later
 * branches of a UNION are never read; a star item stays one entry keyed by its text, and a
 * repeated name keeps its first position but the last expression.
 */
public class TSelectSqlStatement extends TCustomSqlStatement {

    public TSelectSqlStatement() {
    }

    TSelectSqlStatement(Select select) {
        this.parsedStatement = select;
    }

    /**
     * The select's output columns in order, keyed by name: the alias, else the column's or
     * function's name, else the expression text. The value is the expression text.
     */
    public Map<String, String> getExpandedResultColumns() {
        Map<String, String> columns = new LinkedHashMap<>();
        PlainSelect plain = firstPlainSelect(parsedStatement instanceof Select ? (Select) parsedStatement : null);
        if (plain == null || plain.getSelectItems() == null) {
            return columns;
        }
        for (SelectItem<?> item : plain.getSelectItems()) {
            Expression expression = item.getExpression();
            Alias alias = item.getAlias();
            String name;
            if (alias != null) {
                name = unquote(alias.getName());
            } else if (expression instanceof Column) {
                name = unquote(((Column) expression).getColumnName());
            } else if (expression instanceof Function) {
                String functionName = ((Function) expression).getName();
                name = unquote(functionName.substring(functionName.lastIndexOf('.') + 1));
            } else {
                name = String.valueOf(expression);
            }
            columns.put(name, String.valueOf(expression));
        }
        return columns;
    }

    private static PlainSelect firstPlainSelect(Select select) {
        if (select instanceof PlainSelect) {
            return (PlainSelect) select;
        }
        if (select instanceof SetOperationList) {
            return firstPlainSelect(((SetOperationList) select).getSelects().get(0));
        }
        if (select instanceof ParenthesedSelect) {
            return firstPlainSelect(((ParenthesedSelect) select).getSelect());
        }
        return null;
    }

    static String unquote(String name) {
        if (name.length() > 1 && "\"`[".indexOf(name.charAt(0)) >= 0) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}
