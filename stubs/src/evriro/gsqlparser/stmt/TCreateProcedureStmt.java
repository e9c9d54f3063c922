// Stand-in for the SQL parser library (evriro.gsqlparser): a CREATE PROCEDURE statement.
package evriro.gsqlparser.stmt;

import evriro.gsqlparser.TCustomSqlStatement;

public class TCreateProcedureStmt extends TCustomSqlStatement {
}
