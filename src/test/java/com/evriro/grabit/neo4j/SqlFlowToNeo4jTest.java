/*
 * Starts an embedded Neo4j server once for the class, storing its data under the shared temp
 * directory and listening on the port from FxScreens.freePort. The test writes a fixed lineage
 * JSON to that directory and uploads it twice with GrabitHandler.toNeo4J. It then counts nodes and
 * edges over its own Bolt session, so the expected counts also show that the second upload added
 * nothing. Finally it checks that a wrong password and a nonexistent file both come back as
 * unsuccessful results rather than exceptions.
 */
package com.evriro.grabit.neo4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evriro.grabit.controller.FxScreens;
import com.evriro.grabit.util.GrabitHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;

import stubs.Neo4jLauncher;

/**
 * Uploads a small exported lineage through GrabitHandler.toNeo4J into the embedded Neo4j.
 */
class SqlFlowToNeo4jTest {

    /**
     * The server is started with this password, and both the successful uploads and the checking
     * driver use it.
     */
    private static final String PASSWORD = "test-password";
    // insert into shop.daily select ... from shop.orders join shop.customers;
    // create view shop.v_daily as select ... from shop.daily
    private static final String LINEAGE = "{\"code\":200,\"data\":{\"jobId\":\"j1\","
            + "\"tables\":[{\"id\":\"1\",\"database\":\"shop\",\"schema\":\"shop\",\"name\":\"shop.orders\",\"type\":\"table\"},"
            + "{\"id\":\"2\",\"database\":\"shop\",\"schema\":\"shop\",\"name\":\"shop.customers\",\"type\":\"table\"},"
            + "{\"id\":\"3\",\"database\":\"shop\",\"schema\":\"shop\",\"name\":\"shop.daily\",\"type\":\"table\"}],"
            + "\"views\":[{\"id\":\"4\",\"database\":\"shop\",\"schema\":\"shop\",\"name\":\"shop.v_daily\",\"type\":\"view\"}],"
            + "\"processes\":[{\"id\":\"5\",\"database\":\"shop\",\"schema\":\"shop\",\"name\":\"insert-1\",\"type\":\"insert\"},"
            + "{\"id\":\"6\",\"database\":\"shop\",\"schema\":\"shop\",\"name\":\"create_view-2\",\"type\":\"create_view\"}],"
            + "\"relationships\":[{\"id\":\"7\",\"type\":\"fdd\",\"sources\":[{\"source_id\":\"1\"}],\"target\":{\"target_id\":\"5\"}},"
            + "{\"id\":\"8\",\"type\":\"fdd\",\"sources\":[{\"source_id\":\"2\"}],\"target\":{\"target_id\":\"5\"}},"
            + "{\"id\":\"9\",\"type\":\"fdd\",\"sources\":[{\"source_id\":\"5\"}],\"target\":{\"target_id\":\"3\"}},"
            + "{\"id\":\"10\",\"type\":\"fdd\",\"sources\":[{\"source_id\":\"3\"}],\"target\":{\"target_id\":\"6\"}},"
            + "{\"id\":\"11\",\"type\":\"fdd\",\"sources\":[{\"source_id\":\"6\"}],\"target\":{\"target_id\":\"4\"}}]}}";

    @TempDir
    static Path dir;
    /**
     * Kept so stop can shut down the server that start launched.
     */
    private static DatabaseManagementService neo4j;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // The same port goes to the launcher and into the Bolt URL, so the handler and the
        // checking driver both reach this server.
        int port = FxScreens.freePort();
        neo4j = Neo4jLauncher.start(dir.resolve("neo4j"), port, PASSWORD);
        url = "bolt://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        neo4j.shutdown();
    }

    @Test
    void uploadsLineageOnceAndFailsOnWrongPasswordOrMissingFile() throws IOException {
        Path json = dir.resolve("lineage.json");
        Files.writeString(json, LINEAGE);
        GrabitHandler handler = new GrabitHandler();
        // Two identical uploads: the counts below stay the same as for one upload only if the
        // second run does not duplicate nodes or edges.
        assertTrue(handler.toNeo4J(url, "neo4j", PASSWORD, json.toString()).success());
        assertTrue(handler.toNeo4J(url, "neo4j", PASSWORD, json.toString()).success());
        try (Driver driver = GraphDatabase.driver(url, AuthTokens.basic("neo4j", PASSWORD));
             Session session = driver.session()) {
            // Three tables (orders, customers, daily); the view is counted separately and is not
            // expected to carry the Table label.
            assertEquals(3, count(session, "MATCH (n:Table) RETURN count(n)"));
            assertEquals(1, count(session, "MATCH (n:View {name: 'shop.v_daily'}) RETURN count(n)"));
            assertEquals(2, count(session, "MATCH (n:Process) RETURN count(n)"));
            // LINEAGE has five relationships (ids 7 to 11), and each is expected to become exactly
            // one DATAFLOW edge.
            assertEquals(5, count(session, "MATCH ()-[r:DATAFLOW]->() RETURN count(r)"));
            // Only one path fits: shop.orders to insert-1 to shop.daily, so the count is 1.
            assertEquals(1, count(session, "MATCH (:Table {name: 'shop.orders'})-->(:Process)-->(t:Table {database: 'shop'}) RETURN count(t)"));
        }
        // Failures must come back as an unsuccessful Result; a thrown exception would fail the
        // test instead.
        assertFalse(handler.toNeo4J(url, "neo4j", "wrong-password", json.toString()).success());
        assertFalse(handler.toNeo4J(url, "neo4j", PASSWORD, dir.resolve("missing.json").toString()).success());
    }

    /**
     * single() requires exactly one result row, and get(0) reads its first column as the count.
     */
    private static long count(Session session, String cypher) {
        return session.run(cypher).single().get(0).asLong();
    }
}
