// Stand-in for the SQL parser library (evriro.gsqlparser): one column of a CREATE TABLE.
package evriro.gsqlparser.nodes;

public class TColumnDefinition {
    private final TParseTreeNode columnName;
    private final TParseTreeNode datatype;
    private final TParseTreeNode comment;

    public TColumnDefinition(String columnName, String datatype, String comment) {
        this.columnName = node(columnName);
        this.datatype = node(datatype);
        this.comment = node(comment);
    }

    private static TParseTreeNode node(String text) {
        return text == null ? null : new TParseTreeNode(text);
    }

    public TParseTreeNode getColumnName() {
        return columnName;
    }

    public TParseTreeNode getDatatype() {
        return datatype;
    }

    public TParseTreeNode getComment() {
        return comment;
    }
}
