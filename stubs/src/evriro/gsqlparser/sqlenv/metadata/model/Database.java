// Stand-in for the SQL parser library's metadata model (evriro.gsqlparser): one database of the
// metadata JSON.
package evriro.gsqlparser.sqlenv.metadata.model;

import java.util.ArrayList;
import java.util.List;

public class Database {
    private String name;
    private List<Table> tables = new ArrayList<>();
    private List<Synonym> synonyms = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    public List<Synonym> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<Synonym> synonyms) {
        this.synonyms = synonyms;
    }

    public void appendTable(Table table) {
        this.tables.add(table);
    }

    public void appendSynonym(Synonym synonym) {
        this.synonyms.add(synonym);
    }
}
