// Stand-in for the SQL parser library (evriro.gsqlparser): a CREATE VIEW statement; its query
// comes from JSqlParser's reading of the statement.
package evriro.gsqlparser.stmt;

import evriro.gsqlparser.TCustomSqlStatement;

import net.sf.jsqlparser.statement.create.view.CreateView;

public class TCreateViewSqlStatement extends TCustomSqlStatement {

    /** The view's query, or null when the statement was not parsed. */
    public TSelectSqlStatement getSubquery() {
        if (!(parsedStatement instanceof CreateView)) {
            return null;
        }
        return new TSelectSqlStatement(((CreateView) parsedStatement).getSelect());
    }
}
