// Stand-in for the SQL parser library (evriro.gsqlparser): the columns of a CREATE TABLE.
package evriro.gsqlparser.nodes;

import java.util.ArrayList;
import java.util.List;

public class TColumnDefinitionList {
    private final List<TColumnDefinition> columns = new ArrayList<>();

    public void addColumn(TColumnDefinition column) {
        columns.add(column);
    }

    public int size() {
        return columns.size();
    }

    public TColumnDefinition getColumn(int i) {
        return columns.get(i);
    }
}
