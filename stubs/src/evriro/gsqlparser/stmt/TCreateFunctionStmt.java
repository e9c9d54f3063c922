// Stand-in for the SQL parser library (evriro.gsqlparser): a CREATE FUNCTION statement.
package evriro.gsqlparser.stmt;

import evriro.gsqlparser.TCustomSqlStatement;

public class TCreateFunctionStmt extends TCustomSqlStatement {
}
