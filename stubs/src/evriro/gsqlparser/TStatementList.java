// Stand-in for the SQL parser library's statement list (evriro.gsqlparser): the statements
// TGSqlParser split from its text, in order.
package evriro.gsqlparser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TStatementList implements Iterable<TCustomSqlStatement> {
    private final List<TCustomSqlStatement> statements = new ArrayList<>();

    void add(TCustomSqlStatement statement) {
        statements.add(statement);
    }

    public int size() {
        return statements.size();
    }

    public TCustomSqlStatement get(int i) {
        return statements.get(i);
    }

    @Override
    public Iterator<TCustomSqlStatement> iterator() {
        return statements.iterator();
    }
}
