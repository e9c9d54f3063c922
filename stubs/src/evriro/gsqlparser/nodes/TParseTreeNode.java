// Stand-in for the SQL parser library's parse tree node (evriro.gsqlparser): a piece of the
// statement whose toString() is its text.
package evriro.gsqlparser.nodes;

public class TParseTreeNode {
    private final String text;

    public TParseTreeNode(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
