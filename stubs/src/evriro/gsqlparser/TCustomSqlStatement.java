// Stand-in for the SQL parser library's statement base class (evriro.gsqlparser). The parser
// makes one subclass per kind (see TGSqlParser), so getClass() tells the kinds apart.
package evriro.gsqlparser;

import evriro.gsqlparser.nodes.TParseTreeNode;

import net.sf.jsqlparser.statement.Statement;

public abstract class TCustomSqlStatement {
    public ESqlStatementType sqlstatementtype;
    /** The statement without its terminating ";". */
    public TParseTreeNode rootNode;
    /** The statement as JSqlParser read it, or null before parse() or when it could not. */
    protected Statement parsedStatement;
    String text;
    String commentBeforeNode;

    public Statement getParsedStatement() {
        return parsedStatement;
    }

    /** The comment lines just before the statement, or null when there are none. */
    public String getCommentBeforeNode() {
        return commentBeforeNode;
    }

    /** The statement text with its terminating ";" when it had one. */
    @Override
    public String toString() {
        return text;
    }
}
