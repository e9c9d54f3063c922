// Stand-in for the SQL parser library (evriro.gsqlparser): a statement of a kind the program does
// not look into (its sqlstatementtype still says which).
package evriro.gsqlparser.stmt;

import evriro.gsqlparser.TCustomSqlStatement;

public class TPlainSqlStatement extends TCustomSqlStatement {
}
