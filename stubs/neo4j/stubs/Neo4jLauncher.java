// Stand-in for a Neo4j server install: starts the Neo4j database embedded (org.neo4j:neo4j from
// Maven Central, test scope) with its Bolt connector on 127.0.0.1, so the program's upload talks to a
// real Neo4j through the official driver.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.HttpConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.io.ByteUnit;

/**
 * Usage: Neo4jLauncher [boltPort] [password]. Defaults: 7687 and "password123" for the user neo4j
 * (Neo4j 5 wants passwords of 8 characters or more). The data lives in a temporary folder that is
 * removed when the process stops.
 */
public class Neo4jLauncher {

    public static final String USER = "neo4j";
    public static final String DEFAULT_PASSWORD = "password123";

    /**
     * Starts Neo4j with its files under home, Bolt on 127.0.0.1:port and auth on, and gives the
     * user neo4j the password.
     */
    public static DatabaseManagementService start(Path home, int port, String password) {
        DatabaseManagementService service = new DatabaseManagementServiceBuilder(home)
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", port))
                .setConfig(HttpConnector.enabled, false)
                .setConfig(GraphDatabaseSettings.auth_enabled, true)
                .setConfig(GraphDatabaseSettings.pagecache_memory, ByteUnit.mebiBytes(32))
                .build();
        service.database(GraphDatabaseSettings.SYSTEM_DATABASE_NAME).executeTransactionally(
                "ALTER USER " + USER + " SET PASSWORD $password CHANGE NOT REQUIRED", Map.of("password", password));
        return service;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7687;
        String password = args.length > 1 ? args[1] : DEFAULT_PASSWORD;
        Path home = Files.createTempDirectory("neo4j-stub");
        DatabaseManagementService service = start(home, port, password);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            service.shutdown();
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Neo4j listening on bolt://127.0.0.1:" + port + " user " + USER);
        // Runs until the process is stopped.
        Thread.currentThread().join();
    }
}
